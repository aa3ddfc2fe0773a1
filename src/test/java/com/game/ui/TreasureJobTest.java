package com.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import cyraria.arpg.sword.HostRunner;
import cyraria.arpg.sword.Play;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 12: the treasure boxes on map 1 and their mini-games. A box opened with fire runs its script:
 * the first three opens of a box are free, later ones cost 10000 gold; the pipe puzzle (box 1), the
 * wheel (box 2) and the flying-sword shooter with its boss (box 3).
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class TreasureJobTest {
	private Play play;

	@After
	public void tearDown() throws Exception {
		ToMap.close(play);
	}

	static void shot(Play play, String name) throws Exception {
		String dir = System.getProperty("treasureShots");
		if (dir != null) {
			new File(dir).mkdirs();
			play.save(new File(dir, name + ".png"));
		}
	}

	static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void set(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	static MenuEntry box(String name) {
		return GameState.getInstance().findBox(name);
	}

	static int count(int id) {
		Item item = Game.hero.getItem((short) id);
		return item == null ? 0 : item.duration;
	}

	private void waitFor(String what, Callable<Boolean> condition, int ms) throws Exception {
		assertTrue(what + " (" + state() + ")", play.waitFor(condition, ms));
	}

	/** What the player faces, for the failure messages. */
	static String state() {
		return "top " + ToMap.top() + ", script " + (Game.script == null ? null : Game.script.scriptName + " op "
				+ Game.script.opcode + " waiting " + Game.script.waiting) + ", message " + (Game.screen == null ? null
				: Game.screen.messageBox.isActive() + " " + Game.screen.messageBox.counter) + ", money "
				+ (Game.hero == null ? 0 : Game.hero.money) + ", passed " + Game.getVar("游戏通过") + ", canvas phase "
				+ (Game.gameCanvas == null ? -1 : Game.gameCanvas.phase);
	}

	/** Holds a direction key until the condition holds (or the hero stands still), then lets go. */
	private void walk(int code, Callable<Boolean> until) throws Exception {
		play.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		long end = System.currentTimeMillis() + 10000;
		int lastX = -1, lastY = -1;
		long still = System.currentTimeMillis();
		while (!until.call().booleanValue() && System.currentTimeMillis() < end) {
			if (Game.hero.posX != lastX || Game.hero.posY != lastY) {
				lastX = Game.hero.posX;
				lastY = Game.hero.posY;
				still = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - still > 1500) {
				break;
			}
			play.pass(20);
		}
		play.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		play.pass(300);
	}

	/** Walks with one direction key until the hero's tile column (or row) reaches tile. */
	private void walkTo(final int code, final int tile) throws Exception {
		final boolean vertical = code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN;
		final boolean back = code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_LEFT;
		walk(code, new Callable<Boolean>() {
			public Boolean call() {
				int now = vertical ? Game.hero.posY >> 4 : Game.hero.posX >> 4;
				return Boolean.valueOf(back ? now <= tile : now >= tile);
			}
		});
		assertEquals("walked to the tile", tile, vertical ? Game.hero.posY >> 4 : Game.hero.posX >> 4);
	}

	/**
	 * From the hero's start (tile 5,10) up to row 6, right to column 12, then up to row 5 under
	 * box 1 (tile 12,4): the hero faces the box. (A step is half a tile, so a step more after the
	 * tile is reached stays on it.)
	 */
	private void walkToPipeBox() throws Exception {
		walkTo(KeyEvent.KEYCODE_DPAD_UP, 6);
		walkTo(KeyEvent.KEYCODE_DPAD_RIGHT, 12);
		walkTo(KeyEvent.KEYCODE_DPAD_UP, 5);
		assertEquals("facing up", 0, Game.hero.direction);
	}

	/** Fire on the box, as a player does; the script of the box takes over. */
	private void openFacedBox() throws Exception {
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		waitFor("the box's script runs", new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(Game.script != null && Game.screen.currentItem != null);
			}
		}, 5000);
	}

	private Callable<Boolean> topIs(final Class<?> type) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(type.isInstance(ToMap.top()));
			}
		};
	}

	/** Fire on the game's message: "yes" on a question. */
	private void answerBox() throws Exception {
		answer(Game.screen.messageBox, KeyEvent.KEYCODE_DPAD_CENTER);
	}

	/** "No" on the game's question: down to the second answer, then fire. */
	private void answerNo() throws Exception {
		answer(Game.screen.messageBox, KeyEvent.KEYCODE_DPAD_DOWN);
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
	}

	/** The pipe puzzle of the box, once its opening animation is over and it takes keys. */
	private PipeScene pipeReady() throws Exception {
		waitFor("the pipe puzzle opens", topIs(TouchPad.class), 5000);
		return pipeOf((TouchPad) ToMap.top());
	}

	@Test
	public void openThePipeBoxAndConnectThePipes() throws Exception {
		play = ToMap.toMap();
		// a player who has played the pipe tutorial once (the tutorial has its own test)
		Game.setVar("接水管教学", 1);
		walkToPipeBox();
		// the player tried this box twice before: this is the last free open
		Game.setVar("宝箱1", 2);
		final int money = Game.hero.money;
		final int potions = count(17);
		openFacedBox();
		PipeScene pipe = pipeReady();
		shot(play, "pipe");
		assertEquals("the third open is free, and counted", 3, Game.getVar("宝箱1"));
		assertEquals(money, Game.hero.money);
		// board 0: slide the pipes of cells 0, 3 and 6 up into the gap, one after the other
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		play.key(KeyEvent.KEYCODE_DPAD_DOWN);
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		play.key(KeyEvent.KEYCODE_DPAD_DOWN);
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue("the water runs from start to end", ((Boolean) get(pipe, "connected")).booleanValue());
		shot(play, "connected");
		waitFor("the box opens and its rewards are picked up", new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(ToMap.top() == Game.screen && Game.script == null && box("宝箱1") == null
						&& Game.hero.money > money);
			}
		}, 15000);
		shot(play, "opened");
		assertEquals(1, Game.getVar("游戏通过"));
		assertEquals(1, Game.getVar("宝箱1开"));
		assertEquals("two potions from the box", potions + 2, count(17));
		assertEquals("and 400 gold", money + 400, Game.hero.money);
		assertFalse(Game.screen.miniGameOpen);
	}

	private void waitForPriceOffer() throws Exception {
		waitFor("the price of the box is asked", new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(ToMap.top() == Game.screen && Game.screen.messageBox.isActive()
						&& Game.screen.messageBox.counter == 110);
			}
		}, 8000);
		assertTrue(new String((char[]) get(Game.screen.messageBox, "text")).indexOf("10000") >= 0);
	}

	@Test
	public void afterThreeFreeOpensTheBoxCostsGold() throws Exception {
		play = ToMap.toMap();
		// the hero stands under box 1, facing it
		Game.hero.posX = 200;
		Game.hero.posY = 88;
		Game.hero.direction = 0;
		// the three free opens of box 1 are used up; the player has 5000 gold
		Game.setVar("宝箱1", 3);
		Game.hero.money = 5000;
		openFacedBox();
		waitForPriceOffer();
		assertFalse("no mini-game before the price is paid", Game.screen.miniGameOpen);
		shot(play, "price");
		answerBox();
		assertEquals("not enough gold: nothing is taken", 5000, Game.hero.money);
		assertTrue("and the player is told so", Game.screen.messageBox.isActive());
		answerBox();
		waitFor("the box's script ends", new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(Game.script == null && !Game.screen.messageBox.isActive());
			}
		}, 8000);
		assertNotNull("the box stays closed", box("宝箱1"));
		assertEquals(0, Game.getVar("宝箱1开"));
		assertEquals(0, Game.getVar("游戏通过"));

		// with 10000 gold "yes" pays the price, and the box opens without its mini-game
		Game.hero.money = 10000;
		openFacedBox();
		waitForPriceOffer();
		answerBox();
		assertEquals("10000 paid", 0, Game.hero.money);
		assertEquals("the box opens", 1, Game.getVar("游戏通过"));
	}

	// ---- the mini-games as a box script pushes them (ScriptPlayer.readDelayOff), on a new game's map ----

	private int callbacks;

	/** Pushes the mini-game as the chest event does; a stand-in script counts the hand-backs. */
	private TouchPad startMiniGame(int mode, int arg) {
		// the opening's text page is put away: a box opens its mini-game over the map
		Game.screen.scriptChars = null;
		Game.screen.miniGameOpen = true;
		TouchPad pad = new TouchPad(mode, arg);
		GameCanvas.pushScreen(pad);
		ScriptPlayer script = new ScriptPlayer() {
			public void onCallback(int code, int a, Object payload) {
				callbacks++;
			}
		};
		// it waits, as the chest event does while its mini-game is up
		script.waiting = true;
		Game.script = script;
		Game.screen.canvas = script;
		callbacks = 0;
		return pad;
	}

	/** Waits until a message box takes keys (two seconds after it opened), then presses key. */
	private void answer(final MessageBox box, int key) throws Exception {
		waitFor("the message takes keys", new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(box.isActive() && !box.opening && GameCanvas.lastUpdateTime - box.lastTime > 2100L);
			}
		}, 8000);
		play.key(key);
	}

	private void waitForMapAgain() throws Exception {
		waitFor("the mini-game hands back to the map, once", new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(ToMap.top() == Game.screen && callbacks == 1);
			}
		}, 8000);
		assertFalse(Game.screen.miniGameOpen);
	}

	private PipeScene pipeOf(TouchPad pad) throws Exception {
		final PipeScene pipe = (PipeScene) get(pad, "shape");
		waitFor("the puzzle takes keys", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Boolean.valueOf(!((Boolean) get(pipe, "over")).booleanValue());
			}
		}, 5000);
		return pipe;
	}

	@Test
	public void pipePuzzleChecksTheChainAndCanBeLeftOrSkippedForGold() throws Exception {
		play = ToMap.toOpening();
		Game.setVar("接水管教学", 1);
		// the chain check on board 0 (3 x 3, gap at cell 1, start left of row 1, end right of row 2)
		PipeScene board = new PipeScene(new int[] {3, 0, 1, 5, 1, 4, 6, 4, 6, -1, 1, 3, 2}, 3, 3, 3);
		set(board, "over", Boolean.FALSE);
		assertFalse((Boolean) get(board, "connected"));
		board.onKey(-5);
		assertNull("the pipe of cell 0 slid into the gap", board.cells[0]);
		assertFalse((Boolean) get(board, "connected"));
		board.onKey(-2);
		board.onKey(-5);
		assertFalse((Boolean) get(board, "connected"));
		board.onKey(-2);
		board.onKey(-5);
		assertTrue("cells 0, 3, 6 moved up: start and end are joined", (Boolean) get(board, "connected"));
		// a pipe never jumps to the gap at the end of the row above: board 2 has its gap at cell 2
		PipeScene wrap = new PipeScene(new int[] {1, 1, 0, 4, 6, 2, 4, 1, 4, -1, 0, 3, 2}, 3, 3, 5);
		set(wrap, "over", Boolean.FALSE);
		wrap.onKey(-2);
		wrap.onKey(-5);
		assertNotNull("cell 3 stays", wrap.cells[3]);
		assertEquals(5, ((Integer) get(wrap, "movesLeft")).intValue());

		// leaving with -7: back to the map, not passed
		TouchPad pad = startMiniGame(0, 0);
		pipeOf(pad);
		play.key(KeyEvent.KEYCODE_BACK);
		waitForMapAgain();
		assertEquals(0, Game.getVar("游戏通过"));

		// -6 (秘籍) offers to pass for 5000 gold; with 4000 the game asks to buy gold and takes nothing
		Game.hero.money = 4000;
		pad = startMiniGame(0, 0);
		PipeScene pipe = pipeOf(pad);
		play.key(KeyEvent.KEYCODE_MENU);
		assertTrue(pipe.dialog.isActive());
		assertEquals(100, pipe.dialog.counter);
		answer(pipe.dialog, KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue("buy gold?", Game.screen.messageBox.isActive());
		assertEquals(8, Game.screen.messageBox.counter);
		assertEquals(4000, Game.hero.money);
		assertEquals(0, Game.getVar("游戏通过"));
		assertTrue(ToMap.top() == pad);
		// "no" to buying gold, then the skip again with 6000
		answerNo();
		assertFalse(Game.screen.messageBox.isActive());
		// (the "no" is handed to the waiting script as 400, as GameScreen2.onEnd does for counter 8)
		callbacks = 0;
		Game.hero.money = 6000;
		play.key(KeyEvent.KEYCODE_MENU);
		answer(pipe.dialog, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("5000 paid", 1000, Game.hero.money);
		assertEquals("passed", 1, Game.getVar("游戏通过"));
		waitForMapAgain();
	}

	private WheelScreen wheelOf(TouchPad pad) throws Exception {
		final WheelScreen wheel = (WheelScreen) get(pad, "wheel");
		waitFor("the wheel takes keys", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Boolean.valueOf(!((Boolean) get(wheel, "introActive")).booleanValue());
			}
		}, 5000);
		return wheel;
	}

	/** Starts the wheel with fire, stops it with fire, and waits for the prize to be shown. */
	private void spin(final WheelScreen wheel) throws Exception {
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue("the wheel turns", (Boolean) get(wheel, "spinning"));
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		waitFor("the wheel stops and shows the prize", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Boolean.valueOf(!((Boolean) get(wheel, "spinning")).booleanValue() && wheel.messageBox.isActive());
			}
		}, 10000);
	}

	@Test
	public void wheelPutsThePrizeInTheBagAndCostsGoldAfterThreeFreeTurns() throws Exception {
		play = ToMap.toOpening();
		// a player who has played the wheel tutorial, and has used two of the three free turns
		Game.setVar("转盘教学", 1);
		Game.setVar("剩余次数", 2);
		Game.hero.money = 500;
		// the wheel of the store (mode -1: free turns, then gold)
		TouchPad pad = startMiniGame(1, -1);
		WheelScreen wheel = wheelOf(pad);
		// every slot holds 回气丹 (18), so whatever slot the wheel stops on is known
		Item[] slots = (Item[]) get(wheel, "slots");
		for (int i = 0; i < slots.length; i++) {
			slots[i] = new Item(Game.getFrame((short) 18));
		}
		int potions = count(18);
		spin(wheel);
		shot(play, "wheel");
		assertEquals("the prize is in the bag", potions + 1, count(18));
		assertEquals("the last free turn", 500, Game.hero.money);
		assertEquals(3, Game.getVar("剩余次数"));
		answer(wheel.messageBox, KeyEvent.KEYCODE_DPAD_CENTER);
		// no free turn left: a turn costs 400, then 480
		spin(wheel);
		assertEquals(100, Game.hero.money);
		assertEquals(potions + 2, count(18));
		assertEquals(1, Game.getVar("轮盘次数"));
		answer(wheel.messageBox, KeyEvent.KEYCODE_DPAD_CENTER);
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertFalse("too little gold: no turn", (Boolean) get(wheel, "spinning"));
		assertEquals(100, Game.hero.money);
		assertTrue("buy gold?", Game.screen.messageBox.isActive());
		assertEquals(8, Game.screen.messageBox.counter);
		// "no", then leave the wheel with -7
		answerNo();
		callbacks = 0;
		play.key(KeyEvent.KEYCODE_BACK);
		waitForMapAgain();
	}

	@Test
	public void shooterEndsWhenTheBossFallsOrFifteenShotsBurst() throws Exception {
		play = ToMap.toOpening();
		// arg 0: the boss 妖仙
		TouchPad pad = startMiniGame(2, 0);
		BattleCanvas boss = (BattleCanvas) get(pad, "gauge");
		assertTrue(boss.bossMode);
		shot(play, "boss");
		set(boss, "bossHp", Integer.valueOf(0));
		waitForMapAgain();
		assertEquals("the boss fell: passed", 1, Game.getVar("游戏通过"));

		// any other arg: the stage, passed once 15 enemy shots have burst
		Game.setVar("游戏通过", 0);
		pad = startMiniGame(2, 1);
		BattleCanvas stage = (BattleCanvas) get(pad, "gauge");
		assertFalse(stage.bossMode);
		Game.hero.invincible = true;
		stage.killCount = 14;
		play.pass(500);
		assertTrue("14 are not enough", ToMap.top() == pad);
		stage.killCount = 15;
		waitForMapAgain();
		assertEquals(1, Game.getVar("游戏通过"));
		Game.hero.invincible = false;

		// the hero falls to the boss: the shooter stops and the revive offer (109) shows
		pad = startMiniGame(2, 0);
		Game.hero.hp = 1;
		waitFor("the revive offer", new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(Game.screen.messageBox.isActive() && Game.screen.messageBox.counter == 109);
			}
		}, 10000);
		assertTrue(Game.hero.hp <= 0);
		assertTrue(ToMap.top() == pad);
		// "no": the shooter closes for the epitaph, whose -7 ends the game: back to the title
		answerNo();
		assertTrue("the epitaph over the map", ToMap.top() == Game.screen);
		assertFalse(Game.screen.miniGameOpen);
		shot(play, "epitaph");
		play.key(KeyEvent.KEYCODE_BACK);
		waitFor("game over: the title", new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(ToMap.top() instanceof GameScreen);
			}
		}, 8000);
	}
}
