/*
 * Checks global rules the game relies on: the item table loaded by Frame.loadAll against the
 * record count at the head of /item.dat and one template's fields, Game.random's inclusive bounds,
 * that reading entries from an archive cut short stops instead of hanging, and that
 * TextLayout.readFrom keeps all six lines of a text. Each test builds its own data and shares no
 * state with the others.
 */
package com.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cyraria.arpg.sword.HostRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Global rules the jobs rest on: the item templates read from /item.dat by id, and the random
 * numbers that pick wheel prizes, walking directions and damage spread.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class GlobalsRulesTest {

	@Test
	public void everyItemTemplateIsReadWithItsOwnFields() throws Exception {
		IndexedList table = Frame.loadAll();
		DataInputStream in = DrawUtil.openStream("/item.dat");
		// The first short of /item.dat is the record count, and the loaded table must hold exactly
		// that many entries.
		assertEquals("every record of the file read", in.readShort(), table.size());
		in.close();
		Frame potion = (Frame) table.get((short) 17);
		assertEquals("金创药", new String(potion.name));
		assertEquals(0, potion.type);
		assertEquals(50, potion.getPrice());
		// its icon cell (0, 3) of the icon sheet
		assertEquals(0, potion.iconX);
		// Icon cells are 16 pixels high here, so row 3 gives 3 * 16 = 48.
		assertEquals(48, potion.iconY);
	}

	@Test
	public void randomNumbersReachBothBoundsAndNoFurther() {
		boolean[] seen = new boolean[4];
		int low = 0;
		int high = 0;
		// 2000 draws make it very unlikely to miss any of the four directions or either end of the
		// 101 spread values, so a miss points at a bound.
		for (int i = 0; i < 2000; i++) {
			int direction = Game.random(0, 3);
			assertTrue(direction >= 0 && direction <= 3);
			seen[direction] = true;
			int spread = Game.random(-50, 50);
			assertTrue(spread >= -50 && spread <= 50);
			low = Math.min(low, spread);
			high = Math.max(high, spread);
		}
		for (int d = 0; d < 4; d++) {
			assertTrue("direction " + d, seen[d]);
		}
		assertEquals(-50, low);
		assertEquals(50, high);
		assertEquals("an empty range gives its low end", 5, Game.random(5, 5));
	}

	@Test
	public void anArchiveEndingBeforeItsEntryEndsTheRead() throws Exception {
		// the index read as its own archive: its 195 bytes end before the entries it lists
		final PackedResources archive = new PackedResources("/out.idx", "/out.idx");
		Thread reader = new Thread() {
			public void run() {
				archive.readEntry("box_fly");
				archive.readEntry("yaodie");
			}
		};
		// As a daemon, a read that never returns cannot keep the test JVM alive; join waits at
		// most 10 seconds.
		reader.setDaemon(true);
		reader.start();
		reader.join(10000);
		assertFalse("the read ended", reader.isAlive());
	}

	@Test
	public void aTextOfSixLinesKeepsEveryLine() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The stream holds the text with lines split by '&', then an int colour, then a label,
		// read in that order.
		out.writeUTF("a&b&c&d&e&f");
		out.writeInt(7);
		out.writeUTF("board");
		TextLayout text = new TextLayout();
		text.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		// Two entries per line, a start and a length: the last line "f" starts at offset 10 with
		// length 1.
		assertEquals(12, text.lineRanges.length);
		assertEquals(10, text.lineRanges[10]);
		assertEquals(1, text.lineRanges[11]);
		assertEquals(7, text.color);
		assertEquals("board", text.label);
	}
}
