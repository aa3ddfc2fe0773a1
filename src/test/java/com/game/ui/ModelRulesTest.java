package com.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cyraria.arpg.sword.HostRunner;
import cyraria.arpg.sword.Play;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The hero's equipment rules the equip, swap and strengthen jobs rest on: an item's effects from
 * /item.dat reach the stats the hero fights with, and taking the item off takes them back
 * (Item.applyStats puts the effects on, Item.removeStats takes them off).
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class ModelRulesTest {
	private Play play;

	@After
	public void tearDown() throws Exception {
		ToMap.close(play);
	}

	@Test
	public void equipmentStatsComeOffWithTheItem() throws Exception {
		play = ToMap.toOpening();
		// the game thread stops; the hero of the new game stays
		play.close();
		play = null;
		Hero hero = Game.hero;
		hero.recalcStats();
		int attack = hero.attack;
		int defense = hero.defense;

		// a strengthened sword: its level's block of the leveled record (type 15), 28 + 28 * 2 / 5
		Item sword = new Item(Game.getFrame((short) 3));
		sword.level = 3;
		sword.applyStats();
		hero.recalcStats();
		assertEquals("the level 3 sword's attack", attack + 39, hero.attack);
		assertEquals(defense, hero.defense);
		sword.removeStats();
		hero.recalcStats();
		assertEquals("taken off, its attack goes", attack, hero.attack);

		// a treasure's plain defense record (type 7)
		Item gourd = new Item(Game.getFrame((short) 118));
		gourd.applyStats();
		hero.recalcStats();
		assertEquals("the treasure's defense", defense + 5, hero.defense);
		assertEquals(attack, hero.attack);
		gourd.removeStats();
		hero.recalcStats();
		assertEquals("taken off, its defense goes", defense, hero.defense);
	}

	/** An effect blob: s16 count, then the records (s16 size, s16 type, payload) given as bytes. */
	private static byte[] effects(byte[][] records) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeShort(records.length);
		for (int i = 0; i < records.length; i++) {
			out.write(records[i]);
		}
		return bos.toByteArray();
	}

	/** A record of the given type with an int payload. */
	private static byte[] record(int type, int value) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeShort(6);
		out.writeShort(type);
		out.writeInt(value);
		return bos.toByteArray();
	}

	/** A leveled record (type 15) of three levels, each block giving attack (type 6) base + 4 * (k - 1). */
	private static byte[] leveled(int base) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeByte(3);
		for (int k = 0; k < 3; k++) {
			out.writeShort(5 + 8);
			out.write(new byte[] { 0, 0, 0, 0, 1 });
			out.write(record(6, base + 4 * k));
		}
		byte[] body = bos.toByteArray();
		bos = new ByteArrayOutputStream();
		out = new DataOutputStream(bos);
		out.writeShort(2 + body.length);
		out.writeShort(15);
		out.write(body);
		return bos.toByteArray();
	}

	@Test
	public void recordsAfterALeveledBlockOrAnIntPayloadAreReadInPlace() throws Exception {
		Frame frame = new Frame();
		frame.name = "剑".toCharArray();
		frame.effects = effects(new byte[][] { leveled(20), record(7, 5) });
		Item item = new Item(frame);
		assertEquals("攻击力20 防御力5", item.describe());
		int[] stats = item.computeStats(2);
		assertEquals(24, stats[0]);
		assertEquals("the defense after the leveled block", 5, stats[1]);

		// cooldown (22) and special bonus (25) records show no text but carry an int
		frame.effects = effects(new byte[][] { record(22, 30), record(25, 1), record(6, 10) });
		assertEquals("攻击力10", new Item(frame).describe());
	}

	@Test
	public void heroAndMonsterRules() throws Exception {
		play = ToMap.toMap();
		play.close();
		play = null;
		Hero hero = Game.hero;
		GameScreen2 screen = Game.screen;

		// an event script: op 1 (skill 5, level 3), then op 6 (crit +7)
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeUTF("e");
		out.writeUTF("e");
		out.write(new byte[] { 0, 0, 0, 2, 1, 0, 5, 3, 6, 0, 7, 0, 0, 0, 0 });
		GameEvent event = new GameEvent();
		event.readBase(new DataInputStream(new ByteArrayInputStream(bos.toByteArray())));
		int crit = hero.auraCritBonus;
		event.apply();
		assertEquals("the op after op 1", crit + 7, hero.auraCritBonus);
		event.undo();
		assertEquals(crit, hero.auraCritBonus);

		// the exp bonus is a share of the amount gained
		hero.exp = 20;
		hero.expBonusPercent = 50;
		hero.addExp(10);
		hero.expBonusPercent = 0;
		assertEquals(35, hero.exp);

		// a push to the right (direction 3) rolled from its effect
		StatusEffect push = new StatusEffect();
		push.type = 6;
		push.delay = 3;
		push.amount = 8;
		push.direction = 3;
		push.chance = 100;
		int x = hero.posX;
		int y = hero.posY;
		push.rollCopy().apply(hero);
		assertEquals(x + 8, hero.posX);
		assertEquals(y, hero.posY);

		// the capture key, ready, with no treasure in slot 2
		hero.equipment[2] = null;
		hero.state = 2;
		GameState.getInstance().captureReady = true;
		screen.keys.pressKey('3');
		java.lang.reflect.Method input = Hero.class.getDeclaredMethod("handleInput");
		input.setAccessible(true);
		int mp = hero.mp;
		input.invoke(hero);
		screen.keys.clearKeys();
		assertTrue("no capture", GameState.getInstance().captureReady && hero.mp == mp);

		// a template whose move speed is past the table takes the last full group
		Monster m = new Monster();
		m.template = new Role();
		m.template.moveSpeed = 20;
		m.tier = 1;
		m.resetStats();
		assertEquals(Monster.statTable[130] + Monster.statTable[131], m.maxHp);

		// while paused a hit that leaves exactly 0 hp leaves 1
		Monster yao = FightJobTest.yao();
		yao.hp = 20;
		screen.pauseFlag = true;
		yao.onAttacked(hero, true);
		screen.pauseFlag = false;
		assertEquals(1, yao.hp);
		assertTrue(yao.state != 7);
	}
}
