package com.game.ui;

import static org.junit.Assert.assertEquals;

import cyraria.arpg.sword.HostRunner;
import cyraria.arpg.sword.Play;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The hero's equipment rules the equip, swap and strengthen jobs rest on: an item's effects from
 * /item.dat reach the stats the hero fights with, and taking the item off takes them back
 * (Item.unequip puts the effects on, Item.removeStats takes them off).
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
		sword.unequip();
		hero.recalcStats();
		assertEquals("the level 3 sword's attack", attack + 39, hero.attack);
		assertEquals(defense, hero.defense);
		sword.removeStats();
		hero.recalcStats();
		assertEquals("taken off, its attack goes", attack, hero.attack);

		// a treasure's plain defense record (type 7)
		Item gourd = new Item(Game.getFrame((short) 118));
		gourd.unequip();
		hero.recalcStats();
		assertEquals("the treasure's defense", defense + 5, hero.defense);
		assertEquals(attack, hero.attack);
		gourd.removeStats();
		hero.recalcStats();
		assertEquals("taken off, its defense goes", defense, hero.defense);
	}
}
