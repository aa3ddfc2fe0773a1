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
 * Job 13: the lessons the game runs lock other input until done: the skill, pipe, wheel, artifact
 * and treasure lessons.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class TutorialJobTest {
	private Play play;

	@After
	public void tearDown() throws Exception {
		ToMap.close(play);
	}

	/**
	 * The skill lesson (技能教学): the first level-up says so; closing that message opens the skills
	 * page on the lesson, where only confirm goes on (the right soft key does not leave) until the
	 * lesson has had the hero learn a skill; it runs once.
	 */
	@Test
	public void skillLessonAfterTheFirstLevelUpLocksTheMenuUntilDone() throws Exception {
		play = ToMap.toMap();
		final Hero hero = Game.hero;
		final GameScreen2 s = Game.screen;
		hero.addExp(hero.levelExp);
		assertEquals(2, hero.getLevel());
		assertTrue("the level-up message", s.messageBox.isActive());
		assertTrue(play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ToMap.boxTakesKeys();
			}
		}, 5000));
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue("the skills page opens on the lesson", s.menuVisible && s.menuState == 3 && s.skillLessonOn);
		assertEquals(1, Game.getVar("\u6280\u80fd\u6559\u5b66"));
		int points = hero.freeSkillPoints;
		// other keys are locked: the right soft key does not leave, arrows do not change the page
		play.key(KeyEvent.KEYCODE_BACK);
		play.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue("still in the lesson", s.menuVisible && s.menuState == 3 && s.skillLessonOn);
		// confirm goes on step by step until the lesson ends
		// its first step shows for five seconds by itself
		assertTrue(play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return s.skillLessonStep != 0;
			}
		}, 10000));
		long end = System.currentTimeMillis() + 30000;
		while (s.skillLessonOn && System.currentTimeMillis() < end) {
			if (s.messageBox.isActive() && !ToMap.boxTakesKeys()) {
				play.pass(200);
				continue;
			}
			play.key(KeyEvent.KEYCODE_DPAD_CENTER);
			play.pass(300);
		}
		assertFalse("the lesson ended", s.skillLessonOn);
		assertEquals("a skill was learned with the skill point", points - 1, hero.freeSkillPoints);
		// free again: the right soft key leaves the page, then the menu
		for (int i = 0; i < 3 && s.menuVisible; i++) {
			play.key(KeyEvent.KEYCODE_BACK);
		}
		assertFalse("the menu closes", s.menuVisible);
		// the next level-up does not start the lesson again
		hero.addExp(hero.levelExp);
		assertFalse("no lesson message", s.messageBox.isActive());
		play.pass(300);
		assertFalse("no second lesson", s.skillLessonOn || s.menuVisible || s.teachMode);
	}

	/** A mini-game's own message takes keys (not while it opens, nor in its first two seconds). */
	private static boolean takesKeys(MessageBox box) {
		return box.isActive() && !box.opening && GameCanvas.lastUpdateTime - box.lastTime > 2100L;
	}

	/** The monster of map 1 leaves it, so that it does not come between the hero and the boxes. */
	static void sendTheMonsterAway() {
		Monster m = GameState.getInstance().findNpc("\u5c71\u5996");
		m.hide();
		m.visible = false;
		GameState.getInstance().removeNpc(m);
	}

	/**
	 * Fire at the box above the hero put below tile (x, 4): its mini-game opens and takes keys (once
	 * the game's field wait is false, where one is named).
	 */
	private TouchPad openBox(int x, final String game, final String wait) throws Exception {
		Game.hero.posX = x;
		Game.hero.posY = 88;
		Game.hero.direction = 0;
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue("the box's mini-game", play.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ToMap.top() instanceof TouchPad && (wait == null || !((Boolean) TreasureJobTest.get(
						TreasureJobTest.get(ToMap.top(), game), wait)).booleanValue());
			}
		}, 8000));
		return (TouchPad) ToMap.top();
	}

	/**
	 * The first box of each mini-game runs its lesson: the pipe lesson (box 1) and the wheel lesson
	 * (box 2) swallow the keys that would leave or move until the lesson is done, then hand back
	 * to the map and do not run again.
	 */
	@Test
	public void pipeAndWheelLessonsLockOtherKeysUntilDone() throws Exception {
		play = ToMap.toMap();
		sendTheMonsterAway();

		TouchPad pad = openBox(200, "pipes", "over");
		PipeScene pipe = (PipeScene) TreasureJobTest.get(pad, "pipes");
		assertTrue("the pipe lesson", pipe.tutorial);
		// -7 (leave), -6 (秘籍) and the arrows do nothing in the lesson
		play.key(KeyEvent.KEYCODE_BACK);
		play.key(KeyEvent.KEYCODE_MENU);
		play.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(ToMap.top() == pad && !Game.screen.messageBox.isActive());
		assertEquals(0, pipe.tutorialStep);
		assertEquals(0, ((Integer) TreasureJobTest.get(pipe, "cursor")).intValue());
		// fire on each hint, the pipes of cells 0, 3 and 6 as it shows them
		long end = System.currentTimeMillis() + 30000;
		while (ToMap.top() == pad && System.currentTimeMillis() < end) {
			int step = pipe.tutorialStep;
			int cursor = ((Integer) TreasureJobTest.get(pipe, "cursor")).intValue();
			if (pipe.dialog.isActive() && !takesKeys(pipe.dialog)) {
				play.pass(100);
			} else if (!pipe.dialog.isActive() && (step == 3 && cursor < 3 || step == 4 && cursor < 6)) {
				play.key(KeyEvent.KEYCODE_DPAD_DOWN);
			} else {
				play.key(KeyEvent.KEYCODE_DPAD_CENTER);
			}
			play.pass(100);
		}
		assertEquals("the lesson is done", 1, Game.getVar("\u63a5\u6c34\u7ba1\u6559\u5b66"));
		assertEquals("and the pipes joined", 1, Game.getVar("\u6e38\u620f\u901a\u8fc7"));
		ToMap.closeDialogs(play);
		assertTrue("the map has the keys again", ToMap.onMap());

		pad = openBox(232, "wheel", "introActive");
		WheelScreen wheel = (WheelScreen) TreasureJobTest.get(pad, "wheel");
		assertTrue("the wheel lesson", wheel.tutorialMode);
		play.key(KeyEvent.KEYCODE_BACK);
		assertTrue("-7 does not leave the lesson", ToMap.top() == pad && !Game.screen.messageBox.isActive());
		int money = Game.hero.money;
		end = System.currentTimeMillis() + 30000;
		while (ToMap.top() == pad && System.currentTimeMillis() < end) {
			if (wheel.messageBox.isActive() && !takesKeys(wheel.messageBox)) {
				play.pass(100);
			} else {
				play.key(KeyEvent.KEYCODE_DPAD_CENTER);
			}
			play.pass(100);
		}
		assertEquals("the lesson is done", 1, Game.getVar("\u8f6c\u76d8\u6559\u5b66"));
		assertEquals("its turn is free", money, Game.hero.money);
		ToMap.closeDialogs(play);
		assertTrue("the map has the keys again", ToMap.onMap());
	}

	/** Fire on each message of the artifact lesson once it takes keys, until the lesson is at step. */
	private void fireUntilStep(final int step) throws Exception {
		ToMap.fireUntil(play, new Callable<Boolean>() {
			public Boolean call() {
				return Game.screen.equipStep == step;
			}
		}, 40000);
		assertEquals(step, Game.screen.equipStep);
	}

	/**
	 * The artifact lesson (神器): 村长's gift of the artifact runs it. Its messages go on with fire;
	 * at its ultimate step no other key or tap goes on, only the 9 icon ('#' key); the ultimate's
	 * aura ends that step, and the last steps give three spirit waters and hand the talk back to
	 * 村长's script, after which the game may save again. Hurt under half, the hero drinks the
	 * gift's potions during the talk (a mission tick); quest 1's reward lines still come after the
	 * lesson, and 村长's next talk waits for the player's answer.
	 */
	@Test
	public void artifactLessonFromTheEldersGiftRunsToItsEnd() throws Exception {
		play = ToMap.toMap();
		final GameScreen2 s = Game.screen;
		final Hero hero = Game.hero;
		ToMap.walkX(play, 136);
		TalkBoxJobTest.walkInto(play, KeyEvent.KEYCODE_DPAD_UP);
		hero.hp = hero.maxHp / 3;
		int money = hero.money;
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		fireUntilStep(11);
		assertTrue("a potion drunk", hero.hp >= hero.maxHp / 2);
		assertTrue("the artifact is equipped", hero.equipment[3] == hero.getItem((short) 122));
		assertTrue("the elder's talk waits", Game.script != null && "elder".equals(Game.script.scriptName));
		fireUntilStep(2);
		assertEquals("full rage for the lesson", 100, hero.rage);
		assertTrue(play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ToMap.boxTakesKeys();
			}
		}, 5000));
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		play.key(KeyEvent.KEYCODE_BACK);
		play.tap(480, 320);
		play.pass(300);
		assertTrue("only the ultimate goes on", s.equipStep == 2 && s.messageBox.isActive() && hero.rage == 100);
		play.tap((Screen.width - 218 + 10) * 2, (Screen.height - 60 + 10) * 2);
		assertEquals("the ultimate spends the rage", 0, hero.rage);
		assertTrue("its aura plays", s.artifactAuraPlaying);
		assertTrue("its end goes on", play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return s.equipStep == 3;
			}
		}, 10000));
		assertFalse(s.artifactAuraPlaying);
		assertTrue("the saving is refused while the talk waits", s.parkedScript != null);
		fireUntilStep(7);
		assertEquals("three spirit waters", 3, hero.getItem((short) 127).amount);
		assertFalse(s.bossPending);
		// the page the lesson opened closes; 村长's talk goes on and ends
		for (int i = 0; i < 3 && s.menuVisible; i++) {
			play.key(KeyEvent.KEYCODE_BACK);
		}
		String[] rewards = { "任务:拜见村长 完成", "获得金钱20000", "获得经验50" };
		for (int i = 0; i < rewards.length; i++) {
			assertEquals(rewards[i], PurchasePromptJobTest.text(play));
			play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		}
		ToMap.closeDialogs(play);
		assertTrue("the map has the keys again", ToMap.onMap());
		assertTrue("and the game saves again", s.parkedScript == null && hero.state == 2);
		assertEquals(money + 20000, hero.money);
		PurchasePromptJobTest.askTheElderForTheOrb(play);
	}

	/** Beside the monster, kept at full hp, the hero strikes until the condition holds (at most times). */
	private void strike(Monster m, int times, Callable<Boolean> until) throws Exception {
		for (int i = 0; i < times && !until.call().booleanValue(); i++) {
			FightJobTest.besides(m);
			play.key(KeyEvent.KEYCODE_DPAD_CENTER);
			Game.hero.fillHp();
		}
	}

	/**
	 * The treasure lesson (法宝): the cave's 山妖 is bound; under 30 % hp the hits stop hurting it
	 * and the game says to take the treasure to it, then runs the lesson; only after it can it fall.
	 */
	@Test
	public void treasureLessonStopsTheBoundMonsterFromFallingUntilShown() throws Exception {
		play = ToMap.toMap();
		PurchasePromptJobTest.toCave(play);
		final Monster m = FightJobTest.yao();
		strike(m, 200, new Callable<Boolean>() {
			public Boolean call() {
				return Game.screen.messageBox.isActive();
			}
		});
		assertEquals("the weakened monster's message", new String(StringTable.getInstance().get((short) 171)),
				new String(Game.screen.messageBox.text));
		assertTrue("it does not fall", m.hp > 0 && m.hpPercent < 30 && FightJobTest.yao() == m);
		assertEquals(0, Game.getVar("\u6cd5\u5b9d\u6559\u5b66"));
		ToMap.fireUntil(play, new Callable<Boolean>() {
			public Boolean call() {
				return Game.getVar("\u6cd5\u5b9d\u6559\u5b66") != 0;
			}
		}, 30000);
		assertEquals("the lesson", new String(StringTable.getInstance().get((short) 184)),
				new String(Game.screen.messageBox.text));
		ToMap.closeDialogs(play);
		strike(m, 120, new Callable<Boolean>() {
			public Boolean call() {
				return FightJobTest.yao() == null;
			}
		});
		assertNull("after the lesson it falls", FightJobTest.yao());
	}

	/**
	 * The treasure's own lesson: box 3's shooter, won, gives the treasure, which the game equips at
	 * once and shows on the bag page; only fire leaves that page, and the lesson runs once.
	 */
	@Test
	public void boxThreesTreasureIsEquippedAndShownOnItsPage() throws Exception {
		play = ToMap.toMap();
		final GameScreen2 s = Game.screen;
		final Hero hero = Game.hero;
		sendTheMonsterAway();
		BattleCanvas stage = (BattleCanvas) TreasureJobTest.get(openBox(264, "battle", null), "battle");
		hero.invincible = true;
		// the stage (arg 1) is passed once 15 enemy shots have burst
		stage.killCount = 14;
		play.pass(2000);
		assertTrue("14 are not enough", ToMap.top() instanceof TouchPad);
		stage.killCount = 15;
		ToMap.fireUntil(play, new Callable<Boolean>() {
			public Boolean call() {
				return s.treasureLessonOn;
			}
		}, 40000);
		assertTrue("the bag page on the treasure", s.treasureLessonOn && s.menuVisible && s.menuState == 1);
		assertTrue("equipped", hero.equipment[2] == hero.getItem((short) 118));
		assertEquals("法宝已装备", new String(s.messageBox.text));
		assertTrue(play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ToMap.boxTakesKeys();
			}
		}, 5000));
		play.key(KeyEvent.KEYCODE_BACK);
		assertTrue("the right soft key does not leave", s.treasureLessonOn && s.menuVisible);
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue("fire does, once", s.treasureLessonDone && !s.treasureLessonOn && !s.menuVisible);
		ToMap.closeDialogs(play);
		assertTrue(ToMap.onMap());
	}
}
