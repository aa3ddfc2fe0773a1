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
 * the first three opens of a box are free, later ones cost 10000 gold; the pipe puzzle (boxes 1 and
 * 4), the wheel (box 2), the flying-sword shooter's stage (box 3) and its boss (box 5).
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
		return item == null ? 0 : item.amount;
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
		final int money = Game.hero.money;
		final int potions = count(17);
		openFacedBox();
		PipeScene pipe = pipeReady();
		shot(play, "pipe");
		assertEquals("the open is free, and counted", 1, Game.getVar("宝箱1"));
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

	/** The box's script has ended and the player has the map again. */
	private void waitForMap() throws Exception {
		waitFor("back on the map", new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(ToMap.onMap());
			}
		}, 10000);
	}

	/**
	 * 宝箱4, the pipe box that stays until won, played outside the lesson: left with the right soft
	 * key, lost by using up the moves, the paid skip (秘籍) refused for too little gold; then the
	 * price after three free opens, too dear for a new game and paid with 村长's quest gold. 宝箱1's
	 * skip is paid with that gold as well.
	 */
	@Test
	public void pipeBoxCanBeLeftLostOrSkippedAndCostsGoldAfterThreeFreeOpens() throws Exception {
		play = ToMap.toMap();
		TutorialJobTest.sendTheMonsterAway();
		// a player who has had the pipe lesson at the other box (the lesson has its own test)
		Game.setVar("接水管教学", 1);
		ToMap.toBox4(play);
		final int money = Game.hero.money;
		openFacedBox();
		PipeScene pipe = pipeReady();
		assertFalse("no lesson", pipe.tutorial);
		play.key(KeyEvent.KEYCODE_BACK);
		waitForMap();
		assertNotNull("left: the box stays", box("宝箱4"));
		assertEquals(0, Game.getVar("游戏通过"));

		// board 0 (gap at cell 1): three moves along the top row do not join the pipes
		openFacedBox();
		pipeReady();
		play.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		play.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		play.key(KeyEvent.KEYCODE_DPAD_LEFT);
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		play.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		play.key(KeyEvent.KEYCODE_DPAD_CENTER);
		waitForMap();
		assertNotNull("the moves are used up: the box stays", box("宝箱4"));
		assertEquals(0, Game.getVar("游戏通过"));

		// the left soft key (秘籍) offers to pass for 5000 gold; a new game has less: buy gold? "no"
		openFacedBox();
		pipe = pipeReady();
		play.key(KeyEvent.KEYCODE_MENU);
		assertEquals(100, pipe.dialog.counter);
		answer(pipe.dialog, KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue("buy gold?", Game.screen.messageBox.isActive());
		assertEquals(8, Game.screen.messageBox.counter);
		answerNo();
		ToMap.fireUntil(play, new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(!Game.screen.messageBox.isActive());
			}
		}, 10000);
		play.key(KeyEvent.KEYCODE_BACK);
		waitForMap();
		assertEquals("nothing paid", money, Game.hero.money);
		assertEquals("three free opens", 3, Game.getVar("宝箱4"));

		// the fourth asks the price before any puzzle; "yes" with too little gold takes nothing
		openFacedBox();
		waitForPriceOffer();
		assertFalse(Game.screen.miniGameOpen);
		shot(play, "price");
		answerBox();
		ToMap.closeDialogs(play);
		assertEquals(money, Game.hero.money);
		assertNotNull(box("宝箱4"));
		assertEquals(0, Game.getVar("游戏通过"));

		// with 村长's quest gold "yes" pays 10000, and the box opens without its puzzle
		ToMap.elderQuestDone(play);
		int gold = Game.hero.money;
		openFacedBox();
		waitForPriceOffer();
		answerBox();
		assertEquals("10000 paid", gold - 10000, Game.hero.money);
		waitForMap();
		assertNull("opened", box("宝箱4"));
		assertEquals(1, Game.getVar("宝箱4开"));

		// 宝箱1, east along row 4: its skip costs 5000 of that gold and passes at once
		ToMap.walkX(play, 186);
		openFacedBox();
		pipe = pipeReady();
		gold = Game.hero.money;
		play.key(KeyEvent.KEYCODE_MENU);
		answer(pipe.dialog, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("5000 paid", gold - 5000, Game.hero.money);
		assertEquals("passed", 1, Game.getVar("游戏通过"));
		waitForMap();
		assertNull(box("宝箱1"));
	}

	// ---- the mini-games as a box script pushes them (ScriptPlayer.openTouchPad), on a new game's map ----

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
		Game.screen.waitingScript = script;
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
		final PipeScene pipe = (PipeScene) get(pad, "pipes");
		waitFor("the puzzle takes keys", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Boolean.valueOf(!((Boolean) get(pipe, "over")).booleanValue());
			}
		}, 5000);
		return pipe;
	}

	@Test
	public void pipePuzzleChecksTheChain() throws Exception {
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
	public void shooterStopsWhenTheDirectionKeyIsLetGo() throws Exception {
		play = ToMap.toOpening();
		BattleCanvas stage = (BattleCanvas) get(startMiniGame(2, 1), "battle");
		Game.hero.invincible = true;
		int x = ((Integer) get(stage, "playerX")).intValue();
		play.hold(KeyEvent.KEYCODE_DPAD_LEFT, 300);
		assertTrue("let go: the key is no longer held", play.waitFor(() -> ((Integer) get(stage, "keyCode")).intValue() == 0, 5000));
		int stopped = ((Integer) get(stage, "playerX")).intValue();
		assertTrue("held left: it moves left", stopped < x);
		play.pass(500);
		assertEquals("let go: it stands", stopped, ((Integer) get(stage, "playerX")).intValue());
	}

	/** 宝箱5, up the west wall and along the north one: its shooter plays the boss 妖仙. */
	private BattleCanvas openBossBox() throws Exception {
		ToMap.toBox5(play);
		openFacedBox();
		waitFor("the shooter", topIs(TouchPad.class), 5000);
		BattleCanvas boss = (BattleCanvas) get(ToMap.top(), "battle");
		assertTrue("the boss 妖仙", boss.bossMode);
		return boss;
	}

	@Test
	public void bossBoxOpensWhenTheBossFalls() throws Exception {
		play = ToMap.toMap();
		TutorialJobTest.sendTheMonsterAway();
		BattleCanvas boss = openBossBox();
		shot(play, "boss");
		set(boss, "bossHp", Integer.valueOf(0));
		waitForMap();
		assertEquals("the boss fell: passed", 1, Game.getVar("游戏通过"));
		assertNull("opened", box("宝箱5"));
		assertEquals(1, Game.getVar("宝箱5开"));
	}

	@Test
	public void heroFallingToTheBossEndsTheGameWhenTheReviveIsRefused() throws Exception {
		play = ToMap.toMap();
		TutorialJobTest.sendTheMonsterAway();
		openBossBox();
		TouchPad pad = (TouchPad) ToMap.top();
		// the hero falls: the shooter stops and the revive offer (109) shows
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
