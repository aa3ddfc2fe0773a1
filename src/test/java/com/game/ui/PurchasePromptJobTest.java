package com.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import cyraria.arpg.sword.HostRunner;
import cyraria.arpg.sword.Play;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 11, the purchase prompts of the scripts (op 61): the full-story gate of map 2, 村长's spirit orb
 * (聚灵珠) and the swords. The billing stand-in refuses, so the story takes its unpaid branch.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class PurchasePromptJobTest {
	static String flagName() {
		return new String(StringTable.getInstance().get((short) 113));
	}

	static Callable<Boolean> tileX(final int tx) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return Game.hero.posX >> 4 == tx;
			}
		};
	}

	static Callable<Boolean> tileY(final int ty) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return Game.hero.posY >> 4 == ty;
			}
		};
	}

	/** Answers the open confirm: fire takes its first answer (yes); down first for no. */
	static void answer(Play play, boolean yes) throws Exception {
		assertTrue("a question", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ToMap.boxTakesKeys();
			}
		}, 8000));
		if (!yes) {
			play.key(KeyEvent.KEYCODE_DPAD_DOWN);
		}
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
	}

	/** Sends the open order (left soft key, or a tap on its OK) and closes the refusal, as a player. */
	static void orderRefused(Play play, String product, boolean tap) throws Exception {
		final GameMenu menu = Game.gameMenu;
		assertTrue("the order screen", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return menu.inItemMenu;
			}
		}, 5000));
		assertEquals(product, new String(menu.orderDescription));
		if (tap) {
			play.tap(100, 570);
		} else {
			play.key(KeyEvent.KEYCODE_MENU);
		}
		assertTrue("answered", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !menu.inItemMenu && !menu.payPending;
			}
		}, 5000));
		if (menu.showingText) {
			assertEquals(new String(StringTable.getInstance().get((short) 102)), new String(menu.messageBody));
			if (tap) {
				play.tap(480, 570);
			} else {
				play.key(KeyEvent.KEYCODE_DPAD_CENTER);
			}
		}
	}

	/** From map 1 to the cave (map 2) as a player walks there. */
	static void toCave(Play play) throws Exception {
		// map 1: up to row 9 (past the stele), east to column 28, down onto the exit (28,10)
		NpcShopJobTest.walk(play, KeyEvent.KEYCODE_DPAD_UP, tileY(9));
		NpcShopJobTest.walk(play, KeyEvent.KEYCODE_DPAD_RIGHT, tileX(28));
		assertEquals("beside the exit", 28, Game.hero.posX >> 4);
		NpcShopJobTest.walk(play, KeyEvent.KEYCODE_DPAD_DOWN, new Callable<Boolean>() {
			public Boolean call() {
				return Game.map.mapId == 2;
			}
		});
		assertTrue("map 2", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Game.map.mapId == 2 && ToMap.onMap();
			}
		}, 15000));
	}

	@Test
	public void fullStoryGateRefusedSendsTheHeroBack() throws Exception {
		final Play play = ToMap.toMap();
		try {
			final GameScreen2 screen = Game.screen;
			final Hero hero = Game.hero;
			toCave(play);
			// map 2: east along row 7 onto the gate (12,7)
			NpcShopJobTest.walk(play, KeyEvent.KEYCODE_DPAD_RIGHT, new Callable<Boolean>() {
				public Boolean call() {
					return screen.messageBox.isActive();
				}
			});
			assertTrue(play.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ToMap.boxTakesKeys();
				}
			}, 5000));
			assertEquals("是否购买全部剧情?", new String(screen.messageBox.text));
			assertEquals(20, screen.messageBox.counter);
			answer(play, true);
			orderRefused(play, "全部剧情", true);
			assertFalse("not unlocked", GameMenu.allStoryUnlocked);
			assertEquals(0, Game.getVar(flagName()));
			// the unpaid branch: its message, then the hero is set back west of the gate
			assertTrue(play.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ToMap.boxTakesKeys();
				}
			}, 8000));
			assertEquals("没有购买全部剧情，暂时无法继续前进。", new String(screen.messageBox.text));
			play.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue("the gate script ends", play.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ToMap.onMap();
				}
			}, 8000));
			assertEquals(184, hero.posX);
			assertEquals(120, hero.posY);
			assertTrue(StoreJobTest.locked());
		} finally {
			play.close();
		}
	}

	/** A script of one event: op 61 asking for the product. */
	static ScriptPlayer prompt(int product) {
		return script(new byte[] { 0, 1, 0, 2, 61, (byte) product });
	}

	/** A script of the given bytes: the event count, then each event's size, op and arguments. */
	static ScriptPlayer script(byte[] data) {
		ScriptPlayer script = new ScriptPlayer();
		script.scriptData = data;
		script.reader = new DataReader();
		script.reader.setData(data);
		script.length = script.reader.readShort();
		return script;
	}

	/** Runs the script as the game runs a map's script and waits until it has ended. */
	static void runToEnd(Play play, ScriptPlayer script) throws Exception {
		Game.script = script;
		assertTrue("the prompt event ends", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Game.script == null && ToMap.onMap();
			}
		}, 5000));
	}

	/** The open message, once it takes keys. */
	static String text(Play play) throws Exception {
		assertTrue("a message", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ToMap.boxTakesKeys();
			}
		}, 8000));
		return new String(Game.screen.messageBox.text);
	}

	/** Fire on 村长 after his quest: his choice's second answer (聚灵珠), then fire on his line about it. */
	static void askTheElderForTheOrb(Play play) throws Exception {
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		answer(play, false);
		assertEquals("村长：村里祖传的聚灵珠，只传给有缘之人。", text(play));
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
	}

	@Test
	public void theEldersSpiritOrbIsAskedForAndStaysUnpaid() throws Exception {
		final Play play = ToMap.toMap();
		final GameScreen2 screen = Game.screen;
		final Hero hero = Game.hero;
		try {
			TutorialJobTest.sendTheMonsterAway();
			ToMap.elderQuestDone(play);
			// under 村长 (tile 8,7), walking up
			ToMap.walkX(play, 136);
			TalkBoxJobTest.walkInto(play, KeyEvent.KEYCODE_DPAD_UP);
			askTheElderForTheOrb(play);
			assertEquals("是否购买聚灵珠?", text(play));
			assertEquals(20, screen.messageBox.counter);
			// "no": his talk goes on without it
			answer(play, false);
			assertEquals("村长：没有购买聚灵珠，宝物暂时不能给你。", text(play));
			ToMap.closeDialogs(play);
			assertEquals(0, Game.getVar(flagName()));
			// "yes": the store orders it, the billing stand-in refuses, the talk takes the same branch
			askTheElderForTheOrb(play);
			answer(play, true);
			orderRefused(play, "聚灵珠", false);
			assertEquals("村长：没有购买聚灵珠，宝物暂时不能给你。", text(play));
			ToMap.closeDialogs(play);
			assertEquals(0, Game.getVar(flagName()));
			assertNull("no orb", hero.getItem((short) 120));
			assertTrue(StoreJobTest.locked());
			// owned, as a paid order leaves it: no question, and he gives the orb
			GameMenu.boughtWeaponPack = true;
			askTheElderForTheOrb(play);
			ToMap.closeDialogs(play);
			assertEquals(1, Game.getVar(flagName()));
			assertNotNull("the orb", hero.getItem((short) 120));
		} finally {
			GameMenu.boughtWeaponPack = false;
			play.close();
		}
	}

	@Test
	public void theSwordsAskNothingWhenOwned() throws Exception {
		final Play play = ToMap.toMap();
		try {
			// no script asks for the swords yet: a prompt of one event for each, owned at once
			int[] products = { 9, 14, 15, 16 };
			for (int i = 0; i < products.length; i++) {
				GameMenu.boughtMapUnlock = products[i] == 9;
				GameMenu.boughtTreasureA = products[i] == 14;
				GameMenu.boughtTreasureB = products[i] == 15;
				GameMenu.boughtTreasureC = products[i] == 16;
				Game.setVar(flagName(), 0);
				runToEnd(play, prompt(products[i]));
				assertEquals("product " + products[i] + " owned", 1, Game.getVar(flagName()));
			}
		} finally {
			GameMenu.boughtMapUnlock = false;
			GameMenu.boughtTreasureA = false;
			GameMenu.boughtTreasureB = false;
			GameMenu.boughtTreasureC = false;
			play.close();
		}
	}
}
