package com.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
 * The world and script rules the jobs rest on: the script archive and the mission file as
 * shipped, the script's conditions, the missions' own ways of being done, and the map's wall
 * checks on a move up or down.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class WorldRulesTest {
	private Play play;

	@After
	public void tearDown() throws Exception {
		ToMap.close(play);
	}

	@Test
	public void everyScriptOfTheIndexReadsBackWhole() throws Exception {
		PackedResources archive = new PackedResources("/out.idx", "/out.pkg");
		assertTrue(archive.count > 0);
		for (int i = 0; i < archive.count; i++) {
			String name = archive.names[i];
			byte[] data = archive.readEntry(name);
			assertEquals(name, archive.sizes[i], data.length);
			// s16 event count, then each event's s16 size (of the bytes after it) and its bytes
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			int events = in.readShort();
			int pos = 2;
			for (int e = 0; e < events; e++) {
				int size = in.readShort();
				in.skipBytes(size);
				pos += 2 + size;
			}
			assertEquals("the events of " + name + " fill it exactly", data.length, pos);
		}
	}

	@Test
	public void theMissionFileGivesEachKindItsOwnRecord() throws Exception {
		MissionManager missions = MissionManager.getInstance();
		DataInputStream in = DrawUtil.openStream("/m.mission");
		assertEquals("every record of the file read", in.readShort(), missions.missions.size());
		in.close();
		assertTrue(missions.getMission((short) 1) instanceof TalkQuestStep);
		KillMission kill = (KillMission) missions.getMission((short) 2);
		assertEquals("山妖", kill.names[0]);
		assertEquals(2, kill.targets[0]);
		assertTrue(missions.getMission((short) 3) instanceof CollectQuestStep);
		assertEquals(2, ((GroupNode) missions.getMission((short) 4)).children.length);
		TimerMission timer = (TimerMission) missions.getMission((short) 5);
		assertEquals("the timer's seconds, after the record read last", 60, timer.seconds);
	}

	/** A condition as the script compiler writes it: operand, s16 op, operand. */
	private static Condition condition(String var, int op, int value) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(ValueOperand.TYPE_VAR);
		out.writeUTF(var);
		out.writeShort(op);
		out.writeShort(ValueOperand.TYPE_CONST);
		out.writeInt(value);
		Condition c = new Condition();
		c.read(new DataReader(bytes.toByteArray()));
		return c;
	}

	@Test
	public void conditionsCompareAVariableWithAConstant() throws Exception {
		String var = "WorldRulesTest";
		Condition unset = condition(var, 0, 0);
		Condition atLeastTwo = condition(var, 5, 2);
		assertEquals("a variable never set is 0", 1, unset.evaluate());
		assertEquals(0, atLeastTwo.evaluate());
		Game.addVar(var, 1);
		Game.addVar(var, 1);
		assertEquals("the variable is read anew on each test", 0, unset.evaluate());
		assertEquals(1, atLeastTwo.evaluate());
		assertEquals(1, condition(var, 1, 0).evaluate());
		assertEquals(0, condition(var, 2, 2).evaluate());
		Game.flags.remove(var);
	}

	@Test
	public void missionsAreDoneEachByItsOwnRule() throws Exception {
		play = ToMap.toOpening();
		play.close();
		play = null;
		MissionManager missions = MissionManager.getInstance();
		try {
			KillMission kill = (KillMission) missions.getMission((short) 2);
			kill.started = true;
			Game.setVar("山妖", 1);
			missions.tick();
			missions.tick();
			assertFalse("one kill of two", kill.done);
			Game.setVar("山妖", 2);
			missions.tick();
			assertTrue("two kills of two", kill.done);
			assertSame("its reward is shown", kill, Game.screen.activeQuest);

			GroupNode group = (GroupNode) missions.getMission((short) 4);
			group.started = true;
			Game.setVar("见过商人", 1);
			missions.tick();
			assertFalse("one errand of two", group.done);
			Game.setVar("到过山洞", 1);
			missions.tick();
			assertTrue("both errands", group.done);

			TimerMission timer = (TimerMission) missions.getMission((short) 5);
			timer.started = true;
			missions.tick();
			assertFalse("the clock has started", timer.done);
			assertEquals(60, timer.remaining());
			// as if 58 s had passed, then 60
			timer.startTime -= 58000L;
			missions.tick();
			assertFalse(timer.done);
			timer.startTime -= 2000L;
			missions.tick();
			assertFalse("the kill's reward dialog is still open: one at a time", timer.done);
			Game.screen.activeQuest = null;
			missions.tick();
			assertTrue("done when its time is up", timer.done);
			assertSame(timer, Game.screen.activeQuest);
		} finally {
			missions.resetAll();
		}
	}

	/** An open 20 x 20 map with a wall tile at (10, 5). */
	private static TileMap openMap() {
		TileMap map = new TileMap();
		map.mapWidth = map.mapHeight = 20;
		map.tileCount = 400;
		map.rowOffsets = new short[20];
		for (int i = 0; i < 20; i++) {
			map.rowOffsets[i] = (short) (i * 20);
		}
		map.tileTypes = new byte[400];
		map.tileTypes[10 * 20 + 5] = 3;
		map.allocateTileArrays();
		return map;
	}

	@Test
	public void movesUpAndDownScanTheRowsUpToTheTarget() throws Exception {
		TileMap map = openMap();
		EventQueue layer = Game.actorLayer;
		Game.actorLayer = new EventQueue();
		BaseSprite sprite = new BaseSprite();
		try {
			// from tile (10, 10), a column whose x tile equals its row: 3 rows up and 3 rows down
			map.moveEntity(sprite, 0, 168, 168, 168, 120, false, false);
			assertEquals("3 rows up on open ground", 120, sprite.targetY);
			map.moveEntity(sprite, 1, 168, 168, 168, 216, false, false);
			assertEquals("3 rows down on open ground", 216, sprite.targetY);
			// up to row 4 with a wall in row 5: held 4 px into row 6
			map.moveEntity(sprite, 0, 168, 168, 168, 72, false, false);
			assertEquals("stopped below the wall", 100, sprite.targetY);
			// down from row 2 with the wall in row 5: held at the last pixel of row 4
			map.moveEntity(sprite, 1, 168, 40, 168, 100, false, false);
			assertEquals("stopped above the wall", 79, sprite.targetY);
			// columns whose x tile differs from the row: 6 rows up in column 9, 6 rows down in column 3
			map.moveEntity(sprite, 0, 152, 168, 152, 72, false, false);
			assertEquals("6 rows up on open ground", 72, sprite.targetY);
			map.moveEntity(sprite, 1, 56, 40, 56, 136, false, false);
			assertEquals("6 rows down on open ground", 136, sprite.targetY);
		} finally {
			Game.actorLayer.remove(sprite);
			Game.actorLayer = layer;
		}
	}

	@Test
	public void aFlightOrJumpOverWallsUpToTheMapsEdgeEndsOnTheMapAndEveryWaterTileIsListed() throws Exception {
		TileMap map = openMap();
		// row 3: walls at x 0 and at x 18, 19 (the right edge)
		map.tileTypes[3] = map.tileTypes[18 * 20 + 3] = map.tileTypes[19 * 20 + 3] = 3;
		Hero hero = Game.hero;
		Game.hero = new Hero();
		try {
			Game.hero.posX = 17 * 16 + 8;
			Game.hero.posY = 3 * 16 + 8;
			Game.hero.direction = 3;
			assertEquals("flies right to the edge tile", 19 << 16 | 3, map.findNextFreeTile());
			assertEquals("jumps right 2 tiles, to the edge tile", 32, map.countStepsToTile());
			Game.hero.posX = 16 + 8;
			Game.hero.direction = 2;
			assertEquals("flies left to the edge tile", 3, map.findNextFreeTile());
			assertEquals("jumps left 1 tile, to the edge tile", 16, map.countStepsToTile());
		} finally {
			Game.hero = hero;
		}
		// a map's tile list with 21 water tiles
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(21);
		for (int i = 0; i < 21; i++) {
			out.writeByte(i % 20);
			out.writeByte(15 + i / 20);
			out.writeByte(TileMap.TERRAIN_WATER);
		}
		map.readTileData(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals("every water tile listed", 21, map.specialTiles.length);
		assertEquals(TileMap.TERRAIN_WATER, map.tileTypes[16]);
	}

	@Test
	public void overlapsMeasureOnlyTheSharedSpan() {
		Rect wide = new Rect(0, 0, 100, 100);
		Rect narrow = new Rect(40, 30, 60, 50);
		assertEquals(20, wide.intersectionWidth(narrow));
		assertEquals(20, narrow.intersectionWidth(wide));
		assertEquals(20, wide.intersectionHeight(narrow));
		assertEquals(20, narrow.intersectionHeight(wide));
		assertEquals("a partial overlap", 6, new Rect(0, 0, 10, 10).intersectionWidth(new Rect(4, 0, 20, 10)));
	}

	@Test
	public void anAnimationAddedAgainAfterAClearBringsNoOldNeighbour() {
		EventQueue queue = new EventQueue();
		Animation2 a = new Animation2();
		Animation2 b = new Animation2();
		a.posX = 10;
		b.posX = 20;
		a.posY = b.posY = 50;
		queue.add(a);
		queue.add(b);
		queue.clear();
		// a alone in a new row
		queue.add(a);
		assertNull("b was not added again", a.next);
		queue.remove(a);
		// b first, then a at the end of the row
		queue.add(b);
		a.posX = 30;
		queue.add(a);
		assertSame(a, b.next);
		assertNull("no cycle back to b", a.next);
		queue.remove(a);
		queue.remove(b);
	}

	@Test
	public void anEleventhWatchedStateTakesASlotOfItsOwn() {
		ActorScript.resetWatched();
		try {
			for (int i = 0; i < 11; i++) {
				ActorScript.setWatched(null, i, 0, 100);
			}
			assertEquals(11, ActorScript.watchedCount);
			assertEquals(9, ActorScript.watchedIds[9]);
			assertEquals(10, ActorScript.watchedIds[10]);
			assertEquals(100, ActorScript.watchedOffsets[10]);
		} finally {
			ActorScript.resetWatched();
		}
	}

	/** A script's item event taking away a type 7 item (灵珠, 80) ends as its gain does. */
	@Test
	public void aScriptTakingAnOrbAwayGoesOn() throws Exception {
		play = ToMap.toMap();
		Game.hero.addItems((short) 80, 2);
		// one event of 6 bytes: op 30, a loss, item 80, count 1, 1
		PurchasePromptJobTest.runToEnd(play, PurchasePromptJobTest.script(new byte[] { 0, 1, 0, 6, 30, 0, 0, 80, 1, 1 }));
	}

	/**
	 * A script's remove (as on leaving a map) takes the NPCs and monsters off and lets go of their
	 * templates; the shots in flight are no monsters to keep one for (Monster.releaseTemplate).
	 */
	@Test
	public void removingTheMapsPeopleLetsGoOfTheirTemplatesWhileShotsFly() throws Exception {
		play = ToMap.toMap();
		final Monster yao = FightJobTest.yao();
		Short id = new Short(yao.template.resource.id);
		int refs = ((Frames) Registry.getInstance().table.get(id)).refs;
		// it shoots its bolt (role50.dat) at the hero, on the screen 150 px away
		Game.hero.setPosition(yao.posX - 150, yao.posY);
		play.pass(300);
		yao.attackId = 50;
		yao.beginAttack();
		assertEquals(1, GameState.getInstance().sprites.size());
		// the people of the map go as on leaving it (leave.inc), the monster last
		String[] names = { "\u6751\u957f", "\u5546\u4eba", "\u5c71\u5996" };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(names.length);
		for (int i = 0; i < names.length; i++) {
			byte[] name = names[i].getBytes("UTF-8");
			out.writeShort(3 + name.length);
			out.writeByte(80);
			out.writeShort(name.length);
			out.write(name);
		}
		Game.gameCanvas.lastError = "";
		Game.script = PurchasePromptJobTest.script(bytes.toByteArray());
		play.pass(1000);
		assertEquals("no frame failed", "", Game.gameCanvas.lastError);
		assertTrue("off the map", FightJobTest.yao() == null && !yao.visible);
		Frames kind = (Frames) Registry.getInstance().table.get(id);
		assertTrue("its template let go", yao.template == null && (kind == null ? 0 : kind.refs) == refs - 1);
	}
}
