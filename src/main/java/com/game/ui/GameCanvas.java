/*
 * Runs the game loop on its own thread and sends input and painting to a stack of screens, whose
 * top entry receives every key and pointer event. Each frame repaints, then updates every unpaused
 * screen from bottom to top and then the engine, and pads the frame to about 100 ms. The phase
 * field switches between this loop (phase 0) and a black screen with loading text (phase 1 and
 * up), which a pointer release in phase 2 or higher leaves. The stack, its counter and the engine
 * are static and shared with the screens, which push and pop themselves.
 */
package com.game.ui;

import android.content.Context;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import app.pay.PayPanel;

public class GameCanvas extends Canvas implements Runnable {
	public static int screenWidth;
	public static int screenHeight;
	static int mapFrameCount;
	static int frameCount;
	static int frameSkip;
	public static int layoutIndex;
	static String pendingText;
	static String updateBranch;
	static String traceCode;
	static long[] frameTimes;
	/**
	 * Holds screens from bottom to top, with screenCount entries in use. The array has room for
	 * five.
	 */
	static Screen[] screenStack;
	static int screenCount;
	static Engine engine;
	static Rect viewport;
	static long lastUpdateTime;
	public static boolean initialized;
	public String loadingText;
	/**
	 * In phase 0 frames run. At 1 or more the loading text is shown, and each paint in that state
	 * adds one.
	 */
	int phase;
	private final int initialPhase;
	public boolean running;
	long lastLogicTime;
	long lastPaintTime;
	long lastUpdateDuration;
	String lastError;
	int pointerDownX;
	int pointerDownY;
	int pointerX;
	int pointerY;

	static {
		screenWidth = Screen.width;
		screenHeight = Screen.height;
		mapFrameCount = 0;
		frameCount = 0;
		frameSkip = 1;
		layoutIndex = 0;
		pendingText = "";
		updateBranch = "";
		traceCode = "";
		frameTimes = new long[10];
		screenStack = new Screen[5];
		screenCount = 0;
		engine = null;
		viewport = new Rect(0, 0, Screen.width, Screen.height);
		lastUpdateTime = 0L;
		initialized = false;
	}

	public GameCanvas(Context context) {
		super(context);
		this.initialPhase = 1;
		this.running = true;
		this.lastLogicTime = 0L;
		this.lastPaintTime = 0L;
		this.lastUpdateDuration = 0L;
		this.lastError = "";
		this.pointerDownX = -1;
		this.pointerDownY = -1;
		this.pointerX = -1;
		this.pointerY = -1;
		this.setFullScreenMode(true);
		String version = Game.midlet.getAppProperty("MIDlet-Version");
		// Keeps the text before the first dot, so a version of 21.3 gives 21. The property must
		// contain a dot.
		Game.majorVersion = version.substring(0, version.indexOf("."));
		screenWidth = Screen.width;
		screenHeight = Screen.height;
		// The stack is static: a program started anew in the same process must not keep the
		// screens of its last run.
		screenCount = 0;
		(new Thread(this)).start();
	}

	public static void pushScreen(Screen screen) {
		screenStack[screenCount] = screen;
		++screenCount;
	}

	private void sleep(int duration) throws InterruptedException {
		Thread.sleep(duration);
	}

	public static void loadResources() {
		screenWidth = Screen.width;
		screenHeight = Screen.height;
		String version = Game.midlet.getAppProperty("MIDlet-Version");
		Game.majorVersion = version.substring(0, version.indexOf("."));
		// The title screen's link page; without the property the title's last entry leaves the game.
		Game.url = Game.midlet.getAppProperty("MIDlet-Info-URL");
		// The pay panel is built for every major version except 21.
		if (!Game.majorVersion.equals("21")) {
			Game.payPanel = new PayPanel(Display.current, Game.gameCanvas);
		}

		Assets.getInstance();
		Registry.init();
		// The engine is created once and kept across calls. The three layer queues below are
		// cleared in place when they already exist, rather than replaced.
		if (engine == null) {
			engine = Engine.getInstance();
		}

		MissionManager.getInstance();
		Game.initCore();
		if (Game.actorLayer == null) {
			Game.actorLayer = new EventQueue();
		} else {
			Game.actorLayer.clear();
		}

		if (Game.lowerLayer == null) {
			Game.lowerLayer = new EventQueue();
		} else {
			Game.lowerLayer.clear();
		}

		if (Game.upperLayer == null) {
			Game.upperLayer = new EventQueue();
		} else {
			Game.upperLayer.clear();
		}

		EventQueue.reset();
		Assets.getInstance().loadImages();
		ScriptPlayer.ensureArchive();
		BitmapFont.getInstance();
		if (Game.gameMenu == null) {
			Game.gameMenu = new GameMenu();
			Game.gameMenu.initGame();
		}

		Game.initSound();
		Game.initInput();
	}

	public static void showSplash() {
		pushScreen(new SplashScreen());
	}

	public static void popScreen() {
		if (screenCount > 0) {
			screenStack[screenCount - 1] = null;
			--screenCount;
		}

	}

	/**
	 * serviceRepaints waits until the queued paint has run, so a frame's painting finishes before
	 * its update starts.
	 */
	private void tick() {
		this.repaint();
		this.serviceRepaints();
	}

	private void frame() throws InterruptedException {
		long start = System.currentTimeMillis();
		this.tick();
		this.updateScreens();
		long elapsed = System.currentTimeMillis() - start;
		this.lastLogicTime = elapsed;
		// Pads each frame to 100 ms with at least 10 ms of sleep: 30 ms of work sleeps 70 ms, 95
		// ms sleeps 10 ms, and 100 ms or more sleeps not at all.
		if (elapsed < 100L) {
			long remaining = 100L - elapsed;
			Thread.sleep(remaining >= 10L ? remaining : 10L);
		}

	}

	private void updateScreens() {
		this.lastUpdateDuration = 0L;
		if (screenCount != 0) {
			lastUpdateTime = System.currentTimeMillis();

			// screenCount is read again on each pass, so a screen that pops or pushes during its
			// update changes how far the loop runs.
			for (int i = 0; i < screenCount; ++i) {
				if (!screenStack[i].paused) {
					screenStack[i].update();
				}
			}

			// The engine steps unless the current game screen is suspended. With no game screen it
			// always steps.
			if (engine != null && (Game.screen == null || !Game.screen.suspended)) {
				engine.update();
			}

			this.lastUpdateDuration = System.currentTimeMillis() - lastUpdateTime;
		}
	}

	@Override
	public void keyPressed(int key) {
		// Keys reach the top screen only in phases 0 and 1.
		if (this.phase <= 1 && screenCount != 0) {
			// Remap '#', '*', '7' and '9' before handing the key to the top screen.
			switch (key) {
				// For example, '#' (35) arrives as '9' (57), and '9' arrives as '0' (48).
				case 35:
					key = 57;
					break;
				case 42:
					key = 55;
					break;
				case 55:
					key = 51;
					break;
				case 57:
					key = 48;
					break;
				default:
					break;
			}

			screenStack[screenCount - 1].keyPressed(key);
		}
	}

	@Override
	public void keyReleased(int key) {
		// Releases go to the top screen as they come: only fire and the arrows, which keep their
		// codes, are watched there.
		if (this.phase <= 1 && screenCount != 0) {
			screenStack[screenCount - 1].keyReleased(key);
		}
	}

	@Override
	public void pointerPressed(int x, int y) {
		if (this.phase <= 1 && screenCount != 0) {
			this.pointerDownX = x;
			this.pointerDownY = y;
			this.pointerX = -1;
			this.pointerY = -1;
			screenStack[screenCount - 1].pointerPressed(x, y);
		}
	}

	@Override
	public void paint(Graphics graphics) {
		long startTime = System.currentTimeMillis();
		graphics.setFont(BitmapFont.deviceFont);
		// In phase 1 and up, the screen is cleared to black and string-table entry 110 is drawn in
		// white, centred horizontally with its top at mid-height. The string is fetched once and
		// cached.
		if (this.phase >= 1) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, Screen.width, Screen.height);
			graphics.setColor(16777215);
			if (this.loadingText == null) {
				this.loadingText = new String(StringTable.getInstance().get((short) 110));
			}

			graphics.drawString(this.loadingText, Screen.width >> 1, Screen.height >> 1, 17);
			++this.phase;
		} else if (this.phase == 0) {
			startTime = System.currentTimeMillis();
			int index = screenCount - 1;
			int firstOpaque;

			// Paint from the topmost opaque screen upward.
			while (true) {
				if (index >= 0) {
					if (!screenStack[index].opaque) {
						--index;
						continue;
					}

					firstOpaque = index;
					break;
				}

				firstOpaque = -1;
				break;
			}

			// Screens below the topmost opaque one are skipped. With three screens where only
			// index 1 is opaque, indexes 1 and 2 are painted; with none opaque, nothing is
			// painted.
			if (firstOpaque >= 0) {
				for (index = firstOpaque; index < screenCount; ++index) {
					screenStack[index].paint(graphics);
				}
			}

			this.lastPaintTime = System.currentTimeMillis() - startTime;
		}
	}

	@Override
	public void pointerReleased(int x, int y) {
		// A release in phase 2 or higher leaves the loading screen and resets the engine. Releases
		// in phases 0 and 1 go to the top screen and forget the press.
		if (this.phase > 1) {
			this.phase = 0;
			Engine.getInstance().reset();
		} else if (screenCount != 0) {
			this.pointerDownX = -1;
			this.pointerDownY = -1;
			this.pointerX = -1;
			this.pointerY = -1;
			screenStack[screenCount - 1].pointerReleased(x, y);
		}
	}

	@Override
	public void pointerDragged(int x, int y) {
		// Drags count only in phase 0. When the top screen returns true, the current point becomes
		// the new origin, so the next drag reports movement from here rather than from the press.
		if (this.phase < 1 && screenCount != 0) {
			this.pointerX = x;
			this.pointerY = y;
			if (screenStack[screenCount - 1].pointerDragged(this.pointerDownX, this.pointerDownY, this.pointerX,
					this.pointerY)) {
				this.pointerDownX = this.pointerX;
				this.pointerDownY = this.pointerY;
			}

		}
	}

	/** Forgets any pointer held down or dragged. */
	void clearInput() {
		this.pointerDownX = -1;
		this.pointerDownY = -1;
		this.pointerX = -1;
		this.pointerY = -1;
	}

	public void start() {
		showSplash();
	}

	public void pause() {
		// Phases 0 and 2 drop back to 1 so the loading text shows again; higher phases stay as
		// they are.
		if (this.phase == 0 || this.phase == 2) {
			this.phase = 1;
		}

		GameScreen2 game;
		// Held keys are cleared so none stays down across the pause.
		if ((game = Game.screen) != null && game.keys != null) {
			game.keys.clear();
		}

		Engine.getInstance().pause();
		Engine.getInstance().resume();
	}

	@Override
	public synchronized void run() {
		while (true) {
			while (this.running) {
				try {
					while (this.running && this.phase == 0) {
						this.frame();
					}

					// Outside phase 0 the canvas still repaints every 100 ms, so the loading text
					// is drawn and the phase keeps advancing.
					if (this.phase >= 1) {
						this.tick();
						this.sleep(100);
					} else {
						this.sleep(100);
					}
				} catch (Exception ex) {
					this.lastError = ex.toString();
					ex.printStackTrace();
				}
			}

			Engine.getInstance().shutdown();
			Game.midlet.destroyApp(false);
			if (Game.majorVersion.equals("2")) {
				Game.payPanel.option.release();
			}

			Game.midlet.notifyDestroyed();
			return;
		}
	}
}
