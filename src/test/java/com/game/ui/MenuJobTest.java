package com.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import cyraria.arpg.sword.HostRunner;
import cyraria.arpg.sword.Play;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 8: the game menu opened from the map with the left soft key, its pages, and the rules the pages
 * rest on (equip, use, strengthening, learning a skill, save then load).
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class MenuJobTest {
	private Play play;

	@After
	public void tearDown() throws Exception {
		ToMap.close(play);
		// bought with the elder's gold in the save test; a new game owns nothing
		GameMenu.saveUnlocked = false;
	}

	static void shot(Play play, String name) throws Exception {
		String dir = System.getProperty("menuShots");
		if (dir != null) {
			new File(dir).mkdirs();
			play.save(new File(dir, name + ".png"));
		}
	}

	@Test
	public void menuPagesFromTheMap() throws Exception {
		play = ToMap.toMap();
		final GameScreen2 s = Game.screen;
		final Hero hero = Game.hero;
		shot(play, "map");
		// the opening's mission done (as after talking to the elder): its rewards come line by line
		int money = hero.money;
		int exp = hero.exp;
		ToMap.elderQuestDone(play);
		assertEquals("the gold reward", money + 20000, hero.money);
		assertEquals("the exp reward", exp + 50, hero.exp);
		key(KeyEvent.KEYCODE_MENU);
		assertTrue("the left soft key opens the menu", s.menuVisible);
		assertEquals("on the status page", 0, s.menuState);
		shot(play, "page0");
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertFalse("the status page has nothing to pick", s.focusInPage);
		for (int page = 1; page <= 6; page++) {
			key(KeyEvent.KEYCODE_DPAD_RIGHT);
			assertEquals(page, s.menuState);
			shot(play, "page" + page);
			if (page == 4) {
				// missions: the main list, then the detail of the mission just done
				key(KeyEvent.KEYCODE_DPAD_CENTER);
				key(KeyEvent.KEYCODE_DPAD_CENTER);
				assertTrue(s.inLeftList);
				key(KeyEvent.KEYCODE_DPAD_CENTER);
				assertTrue("the mission's detail", s.detailMode);
				assertTrue("shown as done", s.currentMenuItem.done);
				shot(play, "mission");
				key(KeyEvent.KEYCODE_BACK);
				key(KeyEvent.KEYCODE_BACK);
				key(KeyEvent.KEYCODE_BACK);
				assertFalse(s.focusInPage);
			}
		}
		// system page: the volume one step up
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("the volume bars", 3, s.drawMode);
		int volume = Engine.getInstance().volumeLevel;
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(Math.min(5, volume + 1), Engine.getInstance().volumeLevel);
		key(KeyEvent.KEYCODE_BACK);
		key(KeyEvent.KEYCODE_BACK);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("the pages wrap", 0, s.menuState);
		key(KeyEvent.KEYCODE_BACK);
		assertFalse("the right soft key closes the menu", s.menuVisible);
		assertTrue("back on the map", ToMap.onMap());
		// the same by touch: the menu icon at the top right opens it, the close button shuts it
		play.tap(876, 48);
		assertTrue("the menu icon opens the menu", s.menuVisible);
		assertEquals(0, s.menuState);
		play.tap(880, 44);
		assertFalse("the close button closes it", s.menuVisible);
	}

	private void key(int code) throws InterruptedException {
		play.key(code);
	}

	/** Waits until the message box takes keys (2 s after it opens) and confirms it (yes on a question). */
	private void confirm() throws Exception {
		assertTrue("a message takes keys", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ToMap.boxTakesKeys();
			}
		}, 10000));
		key(KeyEvent.KEYCODE_DPAD_CENTER);
	}

	/** Equip and use in the bag, strengthening with a stone, learning a skill with a skill point. */
	@Test
	public void bagUpgradeAndSkillPages() throws Exception {
		play = ToMap.toMap();
		final GameScreen2 s = Game.screen;
		final Hero hero = Game.hero;
		final Item sword = hero.equipment[0];
		assertEquals("the opening equips the starting sword", 0, sword.getTemplateId());
		key(KeyEvent.KEYCODE_MENU);
		assertTrue(s.menuVisible);
		// the world stands still while the menu is open: no potion is taken by itself now
		hero.addItems((short) 2, 1);
		hero.addItems((short) 17, 2);
		hero.addItems((short) 81, 1);
		hero.hp = 10;
		hero.freeSkillPoints = 1;

		// bag page: the armour in row 2, cell 1 (cell 0 is the set reward)
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(s.focusInPage);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		Item armour = hero.getItem((short) 2);
		assertEquals(armour, s.selectedItem);
		int defense = hero.defense;
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue("the item menu opens", s.tipMenuOpen);
		shot(play, "bag-menu");
		// two taps below its rows choose nothing (screen pixels are twice the game's)
		int below = (s.listY + s.tipRowCount * 21 + 20) * 2;
		play.tap((s.listX + 5) * 2, below);
		play.tap((s.listX + 5) * 2, below);
		assertTrue("a tap below the rows keeps the item menu", s.tipMenuOpen);
		assertEquals(0, s.tipRow);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("equipped", armour, hero.equipment[1]);
		assertEquals("the armour's defense counts", defense + 10, hero.defense);
		// the page draws while the focus is on a row longer than the bag
		java.lang.reflect.Method draw = GameScreen2.class.getDeclaredMethod("drawShopPanel",
				javax.microedition.lcdui.Graphics.class);
		draw.setAccessible(true);
		draw.invoke(s, javax.microedition.lcdui.Image.createImage(480, 320).getGraphics());

		// the potion in the bag row: use one
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		int at = 0;
		while (s.bagItems[at].getTemplateId() != 17) {
			at++;
		}
		while (s.focusRow + s.bagScroll != at) {
			key(s.focusRow + s.bagScroll < at ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT);
		}
		assertEquals(hero.getItem((short) 17), s.selectedItem);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("the potion heals 50", 60, hero.hp);
		assertEquals("one potion is used", 1, hero.countItem((short) 17));

		// strengthening page: the starting sword (row 0, cell 1) with the sure stone (81, first)
		key(KeyEvent.KEYCODE_BACK);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(2, s.menuState);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		int attack = hero.baseAttackBonus;
		int money = hero.money;
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue("the stones row", s.onBottomRow);
		shot(play, "upgrade");
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue("strengthened", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sword.level == 2;
			}
		}, 10000));
		confirm();
		assertEquals("the stone is used", null, hero.getItem((short) 81));
		assertEquals("level 2 (+4) and the stone's +30", attack + 34, hero.baseAttackBonus);
		assertEquals("level 1 costs nothing", money, hero.money);

		// skills page: learn the first skill with the skill point
		key(KeyEvent.KEYCODE_BACK);
		key(KeyEvent.KEYCODE_BACK);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(3, s.menuState);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue("learned", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return hero.skillPoints[0] == 1;
			}
		}, 10000));
		assertEquals("the point is spent", 0, hero.freeSkillPoints);
		assertEquals("the skill takes effect", hero.skillValue(0, 0), hero.comboAttackPercent);
		confirm();
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertFalse("no point left: nothing learned", s.confirmed);
		assertEquals(1, hero.skillPoints[0]);
		// a skill past the first shows its own text: 御剑飞天, the first of the right column
		confirm();
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(Hero.SKILL_DESCRIPTIONS[20], new String(s.skillDescription));
	}

	private static String heroState() {
		Hero h = Game.hero;
		StringBuilder b = new StringBuilder();
		b.append("lv=").append(h.getLevel()).append(" exp=").append(h.exp).append(" money=").append(h.money)
				.append(" hp=").append(h.hp).append(" mp=").append(h.mp).append(" atk=").append(h.attack)
				.append(" def=").append(h.defense).append(" at=").append(h.posX).append(',').append(h.posY)
				.append(" map=").append(Game.map.mapId).append(" points=").append(h.freeSkillPoints);
		for (int i = 0; i < h.equipment.length; i++) {
			Item e = h.equipment[i];
			b.append(" eq").append(i).append('=').append(e == null ? "-" : e.getTemplateId() + "/" + e.level);
		}
		b.append(" potions=").append(h.countItem((short) 17)).append(" armour=").append(h.getItem((short) 2) != null);
		b.append(" skills=").append(java.util.Arrays.toString(h.skillPoints));
		// the NPCs and monsters of the map (a hostile monster roams: its place is left out)
		Monster[] npcs = GameState.getInstance().npcs;
		for (int i = 0; i < npcs.length; i++) {
			b.append(' ').append(npcs[i].name).append(npcs[i].present ? "+" : "-").append(npcs[i].isSolid() ? "!" : "");
			if (!npcs[i].fixed) {
				b.append('@').append(npcs[i].posX).append(',').append(npcs[i].posY);
			}
		}
		java.util.Vector boxes = GameState.getInstance().boxes;
		for (int i = 0; i < boxes.size(); i++) {
			MenuEntry box = (MenuEntry) boxes.elementAt(i);
			b.append(' ').append(box.name).append('@').append(box.posX).append(',').append(box.posY)
					.append(box.getScript() == null ? "" : box.getScript().scriptName);
		}
		return b.toString();
	}

	/**
	 * Saves to the slot (0..2) on the system page, left from the status page; a game that has not
	 * bought saving anywhere is asked to pay 20000 gold for it first: yes.
	 */
	static void saveToSlot(Play play, int slot) throws Exception {
		play.key(KeyEvent.KEYCODE_MENU);
		play.key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals("left from the status page wraps to the system page", 6, Game.screen.menuState);
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("the save slots", 1, Game.screen.drawMode);
		for (int i = 0; i < slot; i++) {
			play.key(KeyEvent.KEYCODE_DPAD_DOWN);
		}
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue("a question", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ToMap.boxTakesKeys();
			}
		}, 10000));
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
	}

	/** Save to a slot on the system page (buying save-anywhere with the elder's 20000 gold), then load it: the same hero. */
	@Test
	public void saveThenLoadGivesTheSameHero() throws Exception {
		play = ToMap.toMap();
		final GameScreen2 s = Game.screen;
		final Hero hero = Game.hero;
		ToMap.elderQuestDone(play);
		final int money = hero.money;
		hero.addItems((short) 17, 3);
		hero.addItems((short) 2, 1);
		hero.skillPoints[1] = 2;
		hero.freeSkillPoints = 3;
		GameMenu.saveUnlocked = false;
		final char[] before = Game.saveDescs[0];
		shot(play, "before-save");

		saveToSlot(play, 0);
		assertTrue("saved", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Game.saveDescs[0] != null && Game.saveDescs[0] != before;
			}
		}, 5000));
		assertEquals("save-anywhere cost 20000", money - 20000, hero.money);
		assertTrue(GameMenu.saveUnlocked);
		final String saved = heroState();
		assertTrue("the map has its NPCs", saved.contains("村长+"));
		assertTrue("and its boxes", saved.contains("宝箱1@"));
		shot(play, "saved");
		confirm();

		hero.money = 7;
		hero.hp = 1;
		hero.addItems((short) 17, 5);
		hero.removeItem((short) 2);
		hero.skillPoints[1] = 0;
		hero.freeSkillPoints = 0;
		hero.posX += 32;
		GameState.getInstance().npcs[0].posX += 16;
		assertFalse(saved.equals(heroState()));

		key(KeyEvent.KEYCODE_BACK);
		assertEquals(0, s.drawMode);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("the load slots", 2, s.drawMode);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		confirm();
		assertTrue("loaded", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !s.busy && !s.loadingLock;
			}
		}, 15000));
		play.pass(500);
		assertFalse("the menu closes", s.menuVisible);
		assertEquals(saved, heroState());
		shot(play, "loaded");
	}
}
