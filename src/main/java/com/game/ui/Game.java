package com.game.ui;

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;

import android.content.Context;

import app.pay.PayConfig;
import app.pay.PayPanel;
import app.task.PayTask;

/**
 * The game's global state: the platform objects, the screens, the hero, the map, its three sprite
 * layers, the running script and the table of script variables.
 */
public final class Game {
	/** The Android context, set by Display before the MIDlet is created. */
	public static Context context;
	public static Display display;
	public static MainMidlet midlet;
	public static GameCanvas gameCanvas;
	/** The sales channel: the part of MIDlet-Version before its first '.'. */
	public static String majorVersion;
	/** Read from the config part of "/logo.fs". */
	public static String gameName;
	public static String gameVersion;
	/** The link of the title screen's link page; null or "null" leaves the game instead. */
	public static String url;
	public static PayPanel payPanel;
	public static PayTask payTask;
	/** The channel's purchase records (payRecords). */
	public static PayConfig config;
	public static GameMenu gameMenu;
	/** The save slots of the title screen's continue and of the menu's save and load. */
	public static SaveStore store;

	public static GameScreen2 screen;
	public static Hero hero;
	public static TileMap map;
	/** Sprites drawn below the actors (markers, drawnBelow NPCs). */
	public static EventQueue lowerLayer;
	/** The actors: the hero, monsters and NPCs. */
	public static EventQueue actorLayer;
	/** Sprites drawn above the actors (walkers, drawnAbove NPCs). */
	public static EventQueue upperLayer;
	/** The running script, null or finished when none runs. */
	public static ScriptPlayer script;
	/**
	 * Two lines per save slot; a null first line marks an empty slot. Message boxes keep this
	 * array from their creation on, so it exists from the start and is refilled in place.
	 */
	public static char[][] saveDescs = new char[SaveStore.SLOTS << 1][];
	/** Script variables by name, as Integer; replacing the table clears them all. */
	public static Hashtable flags = new Hashtable();
	/** Item templates (Frame) by id. */
	public static IndexedList itemTable;
	/** Set by the script player while a sub-script runs and while a scene changes. */
	public static boolean subScriptActive;
	public static boolean transitioning;

	private static Random rand = new Random();

	private Game() {
	}

	/** The value of a script variable, 0 when it was never set. */
	public static int getVar(String name) {
		Integer value = (Integer) flags.get(name);
		return value == null ? 0 : value.intValue();
	}

	public static void setVar(String name, int value) {
		flags.put(name, new Integer(value));
	}

	public static void addVar(String name, int delta) {
		setVar(name, getVar(name) + delta);
	}

	/** A random number from min to max, both included; min when the range is empty. */
	public static int random(int min, int max) {
		if (max <= min) {
			return min;
		}
		return min + (rand.nextInt() & 0x7fffffff) % (max - min + 1);
	}

	public static boolean hitTest(int px, int py, int x, int y, int w, int h) {
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	/** The item template with this id, null when there is none. */
	public static Frame getFrame(short id) {
		return (Frame) itemTable.get(id);
	}

	/** Loads the item templates and the save slot lines; runs on every GameCanvas.loadResources. */
	public static void initCore() {
		if (itemTable == null) {
			itemTable = Frame.loadAll();
		}
		if (store == null) {
			store = new SaveStore();
		}
		char[][] descs = store.readDescs();
		System.arraycopy(descs, 0, saveDescs, 0, descs.length);
		if (payTask == null) {
			payTask = new PayTask();
		}
		if (config == null) {
			config = new PayConfig();
		}
	}

	/** Applies the sound choice: a silenced engine keeps no volume. */
	public static void initSound() {
		Engine engine = Engine.getInstance();
		if (!engine.musicOn) {
			engine.setVolume(0);
		}
	}

	/** Starts with no key or touch state left from before. */
	public static void initInput() {
		gameCanvas.clearInput();
	}

	/** A new player: no hero, map, running script or variables until a game starts or loads. */
	public static void initPlayer() {
		hero = null;
		map = null;
		script = null;
		flags = new Hashtable();
		// nor the people, boxes and shots of the last game's world (its layers were cleared)
		GameState world = GameState.getInstance();
		world.clearMonsters();
		world.clearNpcs();
		world.clearBoxes();
		world.clearSprites();
		world.reset();
		if (store == null) {
			store = new SaveStore();
		}
	}
}
