package com.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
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
 * Job 6 (fight on the map) and job 7 (death): the hero's attack with fire and its chain, the
 * monster 山妖 of map 1 acting by its script and shooting, damage numbers, its death with
 * experience, money and drops picked up; the two special attacks and their costs; potions used by
 * themselves; the revive offer, refused by the billing stand-in, then game over and the title.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class FightJobTest {
	private static final String YAO = "\u5c71\u5996";
	private Play play;

	@After
	public void tearDown() throws Exception {
		ToMap.close(play);
	}

	static Monster yao() {
		return GameState.getInstance().findNpc(YAO);
	}

	/**
	 * The hero steps beside the monster (24 px from it, on the side of the screen's middle, as it
	 * steps toward him and the buttons at the screen's edges would cover it) and turns to it, when
	 * he stands idle.
	 */
	static void besides(Monster m) {
		Hero hero = Game.hero;
		if (hero.state == 2) {
			boolean right = m.posX - Game.screen.viewX < Screen.width / 2;
			hero.direction = right ? 2 : 3;
			hero.refresh();
			hero.setPosition(right ? m.posX + 24 : m.posX - 24, m.posY);
		}
	}

	/** The text shown over the map when the game is over, or null. */
	static Object epitaph() throws Exception {
		java.lang.reflect.Field f = GameScreen2.class.getDeclaredField("menuTitle");
		f.setAccessible(true);
		return Game.screen == null ? null : f.get(Game.screen);
	}

	@Test
	public void fireKillsTheMonsterForExperienceMoneyAndDrops() throws Exception {
		play = ToMap.toMap();
		Hero hero = Game.hero;
		final Monster m = yao();
		assertNotNull("the monster of map 1", m);
		assertTrue("it acts by its script (walks or shoots)", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return m.stateRunning && m.stateStep > 0;
			}
		}, 10000));
		int maxHp = m.maxHp;
		int exp = hero.exp;
		int money = hero.money;
		int maxStep = 0;
		boolean numbers = false;
		for (int i = 0; i < 120 && yao() != null; i++) {
			besides(m);
			play.key(KeyEvent.KEYCODE_DPAD_CENTER);
			maxStep = Math.max(maxStep, hero.actionStep);
			numbers |= Game.screen.numberCount > 0;
			assertTrue("the game goes on after the hero's death", hero.hp >= 0);
			// kept at half or more: under half the hero drinks a potion by himself, the dropped one too
			if (hero.hp < hero.maxHp / 2) {
				hero.fillHp();
			}
		}
		assertNull("the monster fell and left the map", yao());
		assertTrue("hits took its hp", m.hp <= 0 && maxHp > 0);
		assertTrue("damage numbers were shown", numbers);
		assertTrue("fire pressed again chains the attack", maxStep >= 1);
		assertTrue("experience for the kill", hero.exp > exp || hero.getLevel() > 1);
		assertEquals("its death script counts the kill", 1, Game.getVar(YAO));
		final Hero h = hero;
		final int before = money;
		assertTrue("money and the potion it dropped fly to the hero", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return h.money > before && h.getItem((short) 17) != null;
			}
		}, 30000));
	}

	@Test
	public void specialAttacksCostRageOrMpAndSpirit() throws Exception {
		play = ToMap.toMap();
		final Hero hero = Game.hero;
		// an artifact in slot 3 arms the ultimate (key '#', sent as '9'), a treasure in slot 2 the
		// finisher (key '3', or its icon)
		hero.addItems((short) 122, 1);
		hero.equipment[3] = hero.getItem((short) 122);
		hero.addItems((short) 118, 1);
		hero.equipment[2] = hero.getItem((short) 118);
		// 400 spirit or more: the treasure marks without a roll (Hero.checkCapture)
		hero.equipment[2].durability = 400;
		assertTrue("the artifact's aura", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return hero.mpAuraIndex >= 0;
			}
		}, 5000));

		// ultimate without full rage: a message, no attack
		hero.rage = 50;
		play.hold(KeyEvent.KEYCODE_POUND, 300);
		assertTrue("rage too low is said", Game.screen.messageBox.isActive());
		assertEquals(50, hero.rage);
		assertTrue(play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !Game.screen.messageBox.isActive() || ToMap.boxTakesKeys();
			}
		}, 10000));
		while (Game.screen.messageBox.isActive()) {
			play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		}
		// at full rage it spends it all on the ultimate
		hero.fillRage();
		play.hold(KeyEvent.KEYCODE_POUND, 300);
		assertEquals("the ultimate spends the rage", 0, hero.rage);
		assertTrue("the ultimate plays its own action", hero.state == 0 && hero.currentAction == hero.backActions[0]
				&& hero.animation == hero.backActions[0].animation);
		assertTrue(play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return hero.state == 2 && !hero.invincible;
			}
		}, 10000));

		// single hits (no chain, which could kill it) to 40 % hp or under mark the monster for the
		// finisher: its hint over the head, once the damage numbers drawn there have flown off
		final Monster m = yao();
		Callable<Boolean> idle = new Callable<Boolean>() {
			public Boolean call() {
				return hero.state == 2 && Game.screen.numberCount == 0;
			}
		};
		for (int i = 0; i < 60 && !m.alerted && yao() != null; i++) {
			besides(m);
			play.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue(play.waitFor(idle, 5000));
			if (hero.hp < hero.maxHp / 2) {
				hero.fillHp();
			}
		}
		assertTrue("the hit marks it", GameState.getInstance().captureReady && m.alerted && m.hpPercent <= 40);
		MenuJobTest.shot(play, "mark");
		// the hint (animation 116) stands on the head: its red box around the "3" (found near the
		// head in a frame, as the monster may step, and the scaled picture blends its edges)
		assertTrue("the hint drawn over its head", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				int markX = m.posX - Game.screen.viewX;
				int markY = m.posY - Game.screen.viewY - m.bounds.height() - 5;
				Bitmap shot = play.shot();
				int red = 0;
				for (int y = Math.max(0, markY * 2 - 24); y < Math.min(shot.getHeight(), markY * 2 + 24); y++) {
					for (int x = Math.max(0, markX * 2 - 24); x < Math.min(shot.getWidth(), markX * 2 + 24); x++) {
						if ((shot.getPixel(x, y) & 0xffffff) == Game.screen.targetMarker.frames.parts[0][5]) {
							red++;
						}
					}
				}
				return red > 20;
			}
		}, 3000));

		// the finisher on the marked monster: 30 mp, by its on-screen icon (key 3)
		hero.mp = 100;
		int x = (Screen.width - 85 + 10) * 2;
		int y = (Screen.height - 182 + 10) * 2;
		play.touch(MotionEvent.ACTION_DOWN, x, y);
		play.pass(300);
		play.touch(MotionEvent.ACTION_UP, x, y);
		play.pass(200);
		assertEquals("the finisher costs 30 mp", 70, hero.mp);
		assertFalse("the mark is used", GameState.getInstance().captureReady);
		assertTrue(play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return hero.state == 2 && !hero.invincible;
			}
		}, 10000));

		// with the treasure's spirit under 15 it asks to buy unlimited spirit, and costs nothing
		GameState.getInstance().captureReady = true;
		hero.equipment[2].durability = 10;
		play.hold(KeyEvent.KEYCODE_3, 300);
		assertTrue("the purchase prompt", Game.screen.messageBox.isActive());
		assertEquals(114, Game.screen.messageBox.counter);
		assertEquals("no mp spent", 70, hero.mp);
		assertTrue(Item.keepDurability == false);
	}

	@Test
	public void potionsAreUsedWhenLowAndExperienceLevelsUp() throws Exception {
		play = ToMap.toMap();
		final Hero hero = Game.hero;
		hero.addItems((short) 17, 2);
		assertNotNull(hero.getItem((short) 17));
		int lines = Game.screen.chatCount;
		hero.hp = 1;
		assertTrue("a potion is drunk at low hp", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return hero.hp > 1;
			}
		}, 5000));
		assertTrue("and said in the chat", Game.screen.chatCount > lines);
		Item left = hero.getItem((short) 17);
		assertTrue("potions were used up one by one", left == null || left.amount < 2);

		// experience: a level's worth raises the level, fills hp and keeps the rest
		int level = hero.getLevel();
		hero.hp = 5;
		int need = hero.levelExp;
		hero.addExp(need + 7);
		assertEquals(level + 1, hero.getLevel());
		assertEquals(7, hero.exp);
		assertEquals(hero.maxHp, hero.hp);
		// two levels at once
		hero.addExp(hero.levelExp + 1000);
		assertTrue(hero.getLevel() >= level + 2);
		assertTrue(hero.exp < hero.levelExp);
	}

	static java.lang.reflect.Field field(String name) throws Exception {
		java.lang.reflect.Field f = GameScreen2.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** A small damage number after a large one is drawn too; a falling drop past the bottom falls in again. */
	@Test
	public void numbersAfterALargeOneAndFallingDrops() throws Exception {
		play = ToMap.toMap();
		GameScreen2 s = Game.screen;
		// a small number, then a large one (the list's head, drawn first) to its right
		BaseSprite small = new BaseSprite();
		small.posX = s.viewX + 100;
		small.posY = s.viewY + 200;
		BaseSprite large = new BaseSprite();
		large.posX = s.viewX + 350;
		large.posY = s.viewY + 200;
		s.addFloatingNumber(small, 7, false);
		s.addFloatingNumber(large, 7, true);
		javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(480, 320);
		javax.microedition.lcdui.Graphics g = img.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 480, 320);
		java.lang.reflect.Method draw = GameScreen2.class.getDeclaredMethod("drawSlots",
				javax.microedition.lcdui.Graphics.class);
		draw.setAccessible(true);
		draw.invoke(s, g);
		int[] rgb = new int[60 * 100];
		img.getRGB(rgb, 0, 60, 70, 110, 60, 100);
		boolean drawn = false;
		for (int i = 0; i < rgb.length; i++) {
			drawn |= (rgb[i] & 0xffffff) != 0;
		}
		assertTrue("the small number is drawn", drawn);

		// one drop of falling weather (mode 2), 5 px a frame, just above the bottom edge
		final int[] slots = { 100 << 16 | (Screen.height - 2) };
		field("effectColors").set(s, new int[] { 5 });
		field("effectPos").set(s, new int[] { 2 << 16 });
		field("effectSlots").set(s, slots);
		field("currentMode").setInt(s, 2);
		assertTrue("it leaves at the bottom for a place above the screen", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return (short) slots[0] < 0;
			}
		}, 3000));
		int at = slots[0];
		assertTrue("at an x on the screen", (at >> 16) >= 0 && (at >> 16) <= Screen.width);
		play.pass(300);
		int now = slots[0];
		field("currentMode").setInt(s, -1);
		assertEquals("it falls at the same x", at >> 16, now >> 16);
		assertTrue("downward", (short) now > (short) at);
	}

	@Test
	public void deathOffersAReviveTheBillingRefusesThenGameOverAndTitle() throws Exception {
		play = ToMap.toMap();
		final Hero hero = Game.hero;
		final Monster m = yao();
		hero.hp = 1;
		assertTrue("the monster's shot kills the hero and the revive is offered", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				besides(m);
				return Game.screen.messageBox.isActive() && Game.screen.messageBox.counter == 109;
			}
		}, 20000));
		assertTrue(hero.hp < 0);
		assertTrue(play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ToMap.boxTakesKeys();
			}
		}, 5000));
		// "yes": the revive goes to the store's order (mode 3)
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue("the revive order", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Game.gameMenu.isBusy() && Game.gameMenu.menuMode == 3;
			}
		}, 5000));
		// buy (left soft key), then "send?" yes: the billing stand-in answers unpaid
		play.key(KeyEvent.KEYCODE_MENU);
		if (Game.gameMenu.pendingRedraw) {
			play.key(KeyEvent.KEYCODE_MENU);
		}
		assertTrue("the epitaph follows the refusal", play.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return epitaph() != null;
			}
		}, 10000));
		assertTrue("not revived", hero.hp < 0);
		assertFalse(GameMenu.allStoryUnlocked);
		// the right soft key under the epitaph goes back to the title
		play.key(KeyEvent.KEYCODE_BACK);
		assertTrue("back on the title", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ToMap.top() instanceof GameScreen;
			}
		}, 15000));
	}
}
