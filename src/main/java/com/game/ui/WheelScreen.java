/*
 * Runs a prize-wheel mini game: a selector runs around 16 item slots on a square panel and awards
 * the item it stops on. The constructor loads images and items and reads saved counters through
 * Game.getVar, and may switch into a tutorial. Each paint first plays the intro animation. After
 * that, updateSpin moves the selector through four speed stages and pays out at the end, and
 * drawWheel redraws the panel. keyPressed and pointerPressed start a spin, hurry it, charge for
 * paid spins or close the screen. The local messageBox takes input first while it is shown.
 */
package com.game.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ===== 转盘界面 WheelScreen =====
public class WheelScreen implements MissionListener {
	// ---- 转速配置 ----
	private int[] speedSteps = new int[]{-2, 1, 2, 4}; // 四个阶段的转速(负数=每次移动的格数, 正数=每隔几帧移动一格)
	/**
	 * Filled from Game.random(10, 30) for each stage, again at the start of every spin.
	 */
	private int[] spinCounts;       // 每个阶段持续的帧数
	private int selectedSlot;       // 当前选中的 slot 索引
	boolean forward;                // 是否向前转(随机)
	private int spinTick;           // 当前帧计数(每speedStep次推进一格)
	private int stepCounter;        // 当前阶段已转动的帧数
	private int speedStage;         // 当前转速阶段 (0-3)
	private boolean spinning;       // 是否正在转动中
	private boolean paused;

	// ---- 布局 ----
	int panelX = Screen.width - 160 >> 1; // 转盘区域左上角 X
	/**
	 * During the intro this is shifted briefly and then restored; see drawIntro.
	 */
	int panelY = 0;                           // 转盘区域左上角 Y
	final int panelWidth = 164;
	final int panelHeight = 175;

	// ---- 各slot位置(16个) ----
	private int[][] slotPositions = new int[][]{{3, 6}, {35, 6}, {67, 6}, {99, 6}, {131, 6}, {131, 39}, {131, 73}, {131, 105}, {131, 138},
			{99, 138}, {67, 138}, {35, 138}, {3, 138}, {3, 105}, {3, 73}, {3, 39}}; // {{x,y}, ...} 每个slot的左上角坐标
	/**
	 * Sized to the 16 positions. itemIds fills only the first 15, so slot 15 stays null unless an
	 * unlock replaces it, and landing there gives the no-prize message.
	 */
	private Item[] slots;       // 当前转盘上的道具槽

	// ---- 入场动画 ----
	private boolean introActive = true;
	/**
	 * Counts intro frames: 0–5 draw closing bands, 6–12 draw the bouncing panel, and 13 ends the
	 * intro.
	 */
	private int introFrame;
	/**
	 * Set by tutorial step 0. updateSpin then counts delayTicks up to 10 before it shows the
	 * turn-limit hint.
	 */
	boolean startPending;
	int delayTicks;

	// ---- 模式/费用 ----
	int playMode;               // >0=剩余可转次数, <0=免费次数用完后花金钱
	int maxTurns = 3;           // 免费转盘次数
	/**
	 * Free turns left, worked out as maxTurns minus the used count saved under remainingKey.
	 */
	int remainingTurns;         // 剩余免费次数
	/**
	 * The number of paid spins so far, saved under wheelCountKey. It raises the price through
	 * costFor.
	 */
	int costIndex;              // 当前消耗金币的次数索引
	int frameCount;

	// ---- 教学 ----
	boolean tutorialMode;
	int tutorialStep;
	final String tutorialKey = "转盘教学";
	final String remainingKey = "剩余次数";
	final String wheelCountKey = "轮盘次数";

	// ---- 文本提示 ----
	char[] startHint;
	char[] turnLimitHint;
	char[] rareItemHint;
	char[] shopHint;
	char[] backText;

	// ---- 资源 ----
	private Image footerImage;
	private int footerWidth;
	private Image buttonSheet;
	Image bgImage;
	Image captionImage;
	Image slotBgImage;
	Image panelImage;
	Image iconFrameImage;
	Image selectorImage;

	// ---- UI 文案 ----
	String infoText;
	String stopLabel;      // "停止"
	final int marginLarge = 30;
	final int marginSmall = 10;

	MessageBox messageBox;
	int[] shadeBuffer;

	// ---- 常量 ----
	final short[] itemIds = new short[]{17, 18, 32, 33, 34, 35, 127, 81, 19, 125, 30, 38, 20, 36, 21};
	/**
	 * One offset per frame, added to panelY for intro frames 6 to 12.
	 */
	final int[] introOffsets = new int[]{-100, -20, 10, -15, -5, -10, -5};

	// ---- 构造函数 ----
	public WheelScreen() {
	}

	/**
	 * mode becomes playMode, but the tutorial overrides it to 1.
	 */
	public WheelScreen(int mode) {
		footerImage = Assets.getInstance().loadImage((short) 51);
		footerWidth = footerImage.getWidth();
		buttonSheet = Assets.getInstance().loadImage((short) 268);
		backText = StringTable.getInstance().get((short) 28);
		// For example, a saved used count of 1 leaves 2 free turns.
		remainingTurns = maxTurns - Game.getVar(remainingKey);
		messageBox = new MessageBox();
		// The box reports back to this screen, which is why the class implements MissionListener.
		messageBox.callback = this;
		loadResources();
		playMode = mode;
		initTutorial();
		// The paid-spin count is restored only for paid mode once the free turns are gone;
		// otherwise it starts at 0.
		if (!tutorialMode && playMode < 0 && remainingTurns <= 0) {
			costIndex = Game.getVar(wheelCountKey);
		}
	}

	/** 初始化教学流程 */
	private void initTutorial() {
		// The tutorial runs only while the saved flag is 0. Tutorial step 4 sets it to 1.
		if (Game.getVar(tutorialKey) == 0) {
			playMode = 1;
			tutorialMode = true;
			tutorialStep = 0;
			startHint = "触摸确定键即可开始转盘游戏，转盘停在哪里就能获得相应的奖励".toCharArray();
			turnLimitHint = "游戏有次数限制".toCharArray();
			rareItemHint = "极品道具有数量限制，抓住每一次的机会".toCharArray();
			shopHint = "可以在轮盘商人处、或者打开商店菜单，选择最后一项就能开始游戏".toCharArray();
			messageBox.showPlainMessage(startHint);
		}
	}

	/** 绘制标题栏 */
	private final void drawTitleBar(Graphics gfx, char[] leftText, char[] rightText) {
		if (!tutorialMode) {
			// The footer sits 3 px above the bottom of the screen.
			int y = Screen.height - footerImage.getHeight() - 3;
			if (leftText != null) {
				DrawUtil.drawRegion(gfx, footerImage, 0, y, 0, 0, footerWidth, footerImage.getHeight());
				BitmapFont.getInstance().drawCharsOutlined(gfx, leftText, 14, y + 5, 15919813, 0);
			}
			if (rightText != null) {
				DrawUtil.drawRegion(gfx, footerImage, (Screen.width - footerWidth >> 1), y, 0, 0, footerWidth, footerImage.getHeight());
				// buttonSheet is split into 7 equal rows. This draws row 1 on the centred footer;
				// paint uses row 0 for the start button and row 6 while spinning.
				DrawUtil.drawRegion(gfx, buttonSheet, (Screen.width - footerWidth >> 1) + 26, y + 7, 0, buttonSheet.getHeight() / 7, buttonSheet.getWidth(), buttonSheet.getHeight() / 7);
			}
		}
	}

	/** 解锁新道具并替换slot */
	private void unlockItems(short dropType) {
		// For entry i, drops of dropIds[i] are counted under configKeys[i]. Once that count
		// reaches thresholdValues[i], slot slotIndices[i] gets item replaceIds[i]. For example,
		// the fifth drop of 19 puts item 32 in slot 8.
		String[] configKeys = new String[]{"轮盘名字1", "轮盘名字2", "轮盘名字3", "轮盘名字4"};
		short[] dropIds = new short[]{19, 20, 21, 30};
		int[] thresholdValues = new int[]{5, 5, 2, 2};
		short[] replaceIds = new short[]{32, 33, 17, 18};
		int[] slotIndices = new int[]{8, 12, 14, 10};
		for (int i = 0; i < dropIds.length; i++) {
			if (dropIds[i] == dropType) {
				int count = Game.getVar(configKeys[i]);
				Game.setVar(configKeys[i], count + 1);
			}
		}
		// Drops of 21 and 30 also raise the static hpStones and mpStones counters.
		if (dropType == 21) {
			Item.hpStones++;
		}
		if (dropType == 30) {
			Item.mpStones++;
		}
		// Every entry is checked on each call, so the call from loadResources with -1 matches no
		// drop and only puts back unlocks already earned.
		for (int i = 0; i < dropIds.length; i++) {
			int count = Game.getVar(configKeys[i]);
			// Entries 2 and 3 compare the stone counters with 3 instead of thresholdValues.
			if (i == 2) {
				if (Item.hpStones >= 3) {
					slots[slotIndices[i]] = new Item(Game.getFrame(replaceIds[i]));
				}
			} else if (i == 3) {
				if (Item.mpStones >= 3) {
					slots[slotIndices[i]] = new Item(Game.getFrame(replaceIds[i]));
				}
			} else if (count >= thresholdValues[i]) {
				slots[slotIndices[i]] = new Item(Game.getFrame(replaceIds[i]));
			}
		}
	}

	/** 计算转盘金币费用 = 0x190 + 0x50 * count */
	private int costFor(int count) {
		// For example, the third paid spin (count 2) costs 400 + 160 = 560.
		return 400 + count * 80;
	}

	/** 触摸处理 */
	private final void handleTouch(int x, int y) {
		int w = footerWidth;
		int h = footerImage.getHeight();
		int rx = Screen.width - w >> 1;
		int ry = 180;
		// A touch on the bottom footer counts as the back key (-7). A box the same size at y 180,
		// where paint draws captionImage (the same image), counts as confirm (-5).
		if (Game.hitTest(x, y, (Screen.width - footerWidth >> 1), Screen.height - footerImage.getHeight() - 3, footerWidth, footerImage.getHeight())) {
			keyPressed(-7);
		} else if (Game.hitTest(x, y, rx, ry, w, h)) {
			keyPressed(-5);
		}
	}

	/** 绘制教学高亮框 */
	private void drawTutorial(Graphics gfx) {
		if (tutorialMode) {
			switch (tutorialStep) {
				case 0:
				case 1:
					gfx.setColor(0xff0000);
					// The red box is drawn every frame. On even frames a second box 1 px larger is
					// added, so the outline flashes.
					int cx = (Screen.width >> 1) - 45;
					gfx.drawRect(cx, 111, 92, 21);
					if ((frameCount & 1) == 0) {
						gfx.drawRect(cx - 1, 110, 94, 23);
					}
					break;
			}
		}
	}

	/** 教学中按键处理 */
	private int filterTutorialKey(int key) {
		if (tutorialMode) {
			// In the tutorial only confirm (53 or -5) gets through; all other keys become 0.
			if (key != 53 && key != -5) {
				key = 0;
			} else {
				switch (tutorialStep) {
					case 0:
						// Step 0 swallows the key. updateSpin later moves to step 1 and shows the
						// turn-limit hint.
						startPending = true;
						key = 0;
						break;
					case 1:
						// Step 1 lets the key through, so this press starts the first spin.
						tutorialStep++;
						break;
					case 2:
						if (spinning) {
							// While the wheel is spinning, the key goes through as confirm and
							// hurries the spin. After it stops, the next press shows the rare-item
							// hint.
							key = -5;
						} else {
							tutorialStep++;
							messageBox.showPlainMessage(rareItemHint);
							key = 0;
						}
						break;
					case 3:
						if (spinning) {
							key = 0;
						} else {
							tutorialStep++;
							messageBox.showPlainMessage(shopHint);
							key = 0;
						}
						break;
					case 4:
						// Step 4 saves the tutorial as finished and closes the screen.
						Game.setVar(tutorialKey, 1);
						GameCanvas.popScreen();
						Game.screen.miniGameOpen = false;
						Game.screen.flagL = true;
						if (Game.script == null) {
							key = 0;
						} else {
							Game.script.onCallback(0, 0, null);
							key = 0;
						}
						break;
					default:
						key = 0;
						break;
				}
			}
		}
		return key;
	}

	/** 入场动画 */
	private void drawIntro(Graphics gfx) {
		if (introFrame < 6) {
			// The black bands grow 5 px per frame from the top and the bottom.
			int band = introFrame * 5;
			gfx.setColor(0);
			gfx.fillRect(0, 0, Screen.width, band);
			gfx.fillRect(0, Screen.height - band, Screen.width, band);
		} else if (introFrame - 6 < introOffsets.length) {
			// The offset is added only for this draw and taken off again after it, so offsets
			// don't build up in panelY.
			panelY += introOffsets[introFrame - 6];
			drawWheel(gfx);
			panelY -= introOffsets[introFrame - 6];
			gfx.setColor(0);
			gfx.fillRect(0, 0, Screen.width, 30);
			gfx.fillRect(0, Screen.height - 30, Screen.width, 30);
		} else {
			// From the next frame on, paint moves to updateSpin and drawWheel.
			introActive = false;
			drawWheel(gfx);
			introFrame = 0;
		}
		introFrame++;
	}

	/** 初始化/加载所有资源 */
	private void loadResources() {
		int i;
		spinCounts = new int[speedSteps.length];
		for (i = 0; i < spinCounts.length; i++) {
			spinCounts[i] = Game.random(10, 30);
		}
		infoText = new String(StringTable.getInstance().get((short) 99));
		stopLabel = "停止";
		// One quarter-screen buffer filled with a single colour. drawBackground reuses it for all
		// four quadrants.
		shadeBuffer = new int[(Screen.width >> 1) * (Screen.height >> 1)];
		for (i = 0; i < shadeBuffer.length; i++) {
			shadeBuffer[i] = -1308622848;
		}
		slotBgImage = Assets.getInstance().loadImage((short) 73);
		selectorImage = Assets.getInstance().loadImage((short) 77);
		iconFrameImage = Assets.getInstance().loadImage((short) 64);
		panelImage = Assets.getInstance().loadImage((short) 71);
		slots = new Item[slotPositions.length];
		bgImage = Assets.getInstance().loadImage((short) 56);
		captionImage = Assets.getInstance().loadImage((short) 51);
		for (i = 0; i < itemIds.length; i++) {
			slots[i] = new Item(Game.getFrame(itemIds[i]));
		}
		// -1 matches no drop id, so this only puts back unlocks already earned.
		unlockItems((short) -1);
	}

	/** 绘制背景遮罩(4象限半透明黑色) */
	private void drawBackground(Graphics gfx) {
		int halfW = Screen.width >> 1;
		int halfH = Screen.height >> 1;
		// The scan length halfW matches the buffer's row width.
		DrawUtil.drawRgb(gfx, shadeBuffer, 0, halfW, 0, 0, halfW, halfH, true);
		DrawUtil.drawRgb(gfx, shadeBuffer, 0, halfW, 0, halfH, halfW, halfH, true);
		DrawUtil.drawRgb(gfx, shadeBuffer, 0, halfW, halfW, 0, halfW, halfH, true);
		DrawUtil.drawRgb(gfx, shadeBuffer, 0, halfW, halfW, halfH, halfW, halfH, true);
	}

	/** 绘制转盘主面板 (含背景、标题、边框、道具格子、文字) */
	private void drawWheel(Graphics gfx) {
		drawBackground(gfx);
		int panelTop = panelY;
		int panelBottom = panelY + panelHeight;
		int imgW = panelImage.getWidth();
		int imgH = panelImage.getHeight();
		// 填充主面板底色
		gfx.setColor(0x181511);
		gfx.fillRect(panelX, panelY, panelWidth, panelHeight);
		// 左边框与上下边框线
		gfx.setColor(0xb4a599);
		gfx.fillRect(panelX, panelY, 1, panelHeight);
		gfx.setColor(0x383259);
		gfx.fillRect(panelX, panelY, panelWidth, 2);
		gfx.setColor(0);
		gfx.fillRect(panelX, panelY + panelHeight - 2, panelWidth, 2);
		// 上下装饰图案
		gfx.drawImage(panelImage, Screen.width >> 1, panelTop + 7, 40);
		DrawUtil.drawRegion(gfx, panelImage, 0, 0, imgW, imgH, 2, Screen.width >> 1, panelTop + 7, 36);
		DrawUtil.drawRegion(gfx, panelImage, 0, 0, imgW, imgH, 1, Screen.width >> 1, panelBottom - 7, 24);
		DrawUtil.drawRegion(gfx, panelImage, 0, 0, imgW, imgH, 3, Screen.width >> 1, panelBottom - 7, 0);
		// 上下黑色带
		gfx.setColor(0);
		// These bands are drawn after the panel, so they cover its top and bottom 42 px.
		gfx.fillRect(0, 0, Screen.width, 42);
		gfx.fillRect(0, Screen.height - 42, Screen.width, 42);

		// 中心预览区
		int cx = panelX + 34;
		int cy = panelY + 37;
		gfx.setColor(0x232218);
		gfx.fillRect(panelX + 34, panelY + 37, 96, 100);
		gfx.setColor(0x736b63);
		gfx.fillRect(cx, cy, 96, 1);
		gfx.fillRect(cx, cy, 1, 100);
		gfx.setColor(0);
		gfx.fillRect(cx, 100 + cy - 1, 96, 1);
		gfx.fillRect(cx + 96 - 1, cy, 1, 100);

		// 中心道具图标
		int iconY = panelY + 62;
		gfx.drawImage(iconFrameImage, Screen.width >> 1, iconY, 17);
		// A null slot leaves the centre preview empty.
		if (slots[selectedSlot] != null) {
			Frame icon = slots[selectedSlot].template;
			icon.draw(gfx, (Screen.width >> 1) - 8, iconY + 5);
		}

		// 道具名称文本框
		int nameX = panelX + 44;
		int nameY = panelY + 87;
		gfx.setColor(0x181511);
		gfx.fillRect(nameX, nameY, 76, 16);
		gfx.setColor(0);
		gfx.fillRect(nameX, nameY, 76, 1);
		gfx.setColor(0x736b63);
		gfx.fillRect(panelX + 44, panelY + 88, 1, 15);
		gfx.fillRect(panelX + 44 + 76 - 1, panelY + 88, 1, 15);

		// 道具名称文本
		Item selectedItem = slots[selectedSlot];
		if (selectedItem != null) {
			int color = Item.colorForLevel(selectedItem.template.rarity);
			gfx.setColor(color);
			BitmapFont.getInstance().drawAlignedString(gfx, new String(selectedItem.template.name), Screen.width >> 1, nameY + 3, 17);
		}

		// 16个道具格子
		for (int j = 0; j < slotPositions.length; j++) {
			// Slot positions are relative to the panel's top-left corner.
			gfx.drawImage(slotBgImage, slotPositions[j][0] + panelX, slotPositions[j][1] + panelY, 0);
			if (slots[j] != null) {
				slots[j].template.draw(gfx, slotPositions[j][0] + panelX + 6, slotPositions[j][1] + panelY + 6);
			}
		}

		// 底部标题栏
		drawTitleBar(gfx, null, backText);
	}

	/** 移动选中格子 */
	private void moveSelection() {
		if (forward) {
			selectedSlot++;
		} else {
			selectedSlot--;
		}
		// The selection wraps both ways; for example, going backward from 0 lands on 15.
		if (selectedSlot < 0) {
			selectedSlot = slotPositions.length - 1;
		}
		if (selectedSlot >= slotPositions.length) {
			selectedSlot = 0;
		}
	}

	/** 转盘动画更新(每帧调用) */
	private void updateSpin() {
		if (startPending) {
			// Tutorial delay: after 10 frames this moves to step 1. delayTicks is then set to 11
			// so the check fires only once.
			delayTicks++;
		}
		if (delayTicks == 10) {
			tutorialStep++;
			messageBox.showPlainMessage(turnLimitHint);
			delayTicks = 11;
			startPending = false;
		}
		// The wheel stands still while the local message box is shown.
		if (messageBox.isActive()) {
			messageBox.update();
			return;
		}
		if (paused || !spinning) {
			return;
		}
		spinTick++;
		// A negative step is always reached, so the selector moves that many slots every frame; -2
		// moves 2 per frame. A positive step moves one slot every that many frames; 4 moves once
		// every 4th frame.
		if (spinTick >= speedSteps[speedStage]) {
			int steps = speedSteps[speedStage];
			if (steps > 0) {
				moveSelection();
			} else {
				for (; steps < 0; steps++) {
					moveSelection();
				}
			}
			spinTick = 0;
		}
		stepCounter++;
		// Each stage lasts spinCounts[speedStage] frames, counting frames without a move as well.
		if (stepCounter < spinCounts[speedStage]) {
			return;
		}
		// 当前阶段已结束
		if (speedStage == spinCounts.length - 1) {
			// 转盘已停止, 发放奖励
			StringBuffer reward = new StringBuffer();
			// Only the last stage ending gets here, so this pays out the slot under the selector.
			if (slots[selectedSlot] == null) {
				reward.append("太遗憾了!");
			} else {
				short itemId = slots[selectedSlot].getTemplateId();
				reward.append(StringTable.getInstance().get((short) 24)).append(slots[selectedSlot].template.name).append('X').append(slots[selectedSlot].amount);
				// Special items are applied at once through the shared Item.EMPTY instead of
				// entering the inventory.
				if (Item.isUsedOnGain(itemId)) {
					reward.append(", 已立即使用了");
					Item.EMPTY.template = Game.getFrame(itemId);
					Item.EMPTY.use();
				} else {
					Game.hero.addItems(itemId, 1);
				}
				// The awarded id counts toward unlocks and may swap slots for later spins.
				unlockItems(slots[selectedSlot].getTemplateId());
			}
			messageBox.showPlainMessage(reward.toString().toCharArray());
			spinning = false;
			// A counted-down playMode that reaches 0 makes keyPressed and pointerPressed close the
			// screen once this message is dismissed.
			if (playMode > 0) {
				playMode--;
			}
			// A free turn is used and saved only outside the tutorial, and only when playMode is
			// not 0 after the count-down. A single-turn session that has just ended therefore
			// keeps its free turns.
			if (remainingTurns > 0 && !tutorialMode && playMode != 0) {
				remainingTurns--;
				Game.setVar(remainingKey, maxTurns - remainingTurns);
			}
		} else {
			// 进入下一阶段
			speedStage++;
			// Both counters are reset so the new stage gets its full length and starts on a fresh
			// tick.
			stepCounter = 0;
			spinTick = 0;
		}
	}

	// ---- MissionListener 接口 ----
	@Override
	public void onStart() {
	}

	@Override
	public ScriptPlayer getState() {
		return null;
	}

	@Override
	public void onEnd() {
	}

	// ---- 按键处理 ----
	public void keyPressed(int key) {
		// All input is ignored during the intro.
		if (introActive) {
			return;
		}
		if (messageBox.isActive()) {
			messageBox.onKeyPressed(key);
			// Dismissing the box after the last turn of a limited session closes the screen and
			// resumes the script.
			if (!messageBox.isActive() && playMode == 0 && !tutorialMode) {
				GameCanvas.popScreen();
				Game.screen.miniGameOpen = false;
				if (Game.script != null) {
					Game.script.onCallback(0, 0, null);
				}
			}
			// In the tutorial the key goes on, so filterTutorialKey can move to the next step.
			if (!tutorialMode) {
				return;
			}
		}
		if (Game.screen.messageBox.isActive()) {
			Game.screen.messageBox.onKeyPressed(key);
		} else if (Game.gameMenu != null && Game.gameMenu.isBusy()) {
			Game.gameMenu.handleKeyPressed(key);
		} else {
			int keyCode = filterTutorialKey(key);
			if (keyCode == -5 || keyCode == 53) {
				if (spinning) {
					// Pressing during a spin jumps to the last stage without resetting
					// stepCounter. If that count already reaches spinCounts[3], the wheel stops on
					// the next frame.
					if (speedStage < 3) {
						speedStage = 3;
					}
					return;
				}
				// A paid spin is charged only when free turns are used up. If the money is short,
				// the shared box asks for confirmation and the spin does not start.
				if (playMode < 0 && remainingTurns <= 0) {
					int cost = costFor(costIndex);
					if (Game.hero.money < cost) {
						StringBuffer msg = new StringBuffer().append("您的金钱只有").append(Game.hero.money).append(",不足以支付本次操作费用").append(cost).append("金钱,是否购买金钱");
						Game.screen.messageBox.counter = 8;
						Game.screen.messageBox.showConfirm(msg.toString().toCharArray());
						return;
					}
					Game.hero.money -= cost;
					costIndex++;
					Game.setVar(wheelCountKey, costIndex);
				}
				// 启动转盘
				spinCounts = new int[speedSteps.length];
				for (int j = 0; j < spinCounts.length; j++) {
					spinCounts[j] = Game.random(10, 30);
				}
				forward = Game.random(0, 100) >= 50;
				spinTick = 0;
				stepCounter = 0;
				speedStage = 0;
				spinning = true;
			}
			// Back closes the screen only while the wheel is still, and resumes
			// Game.screen.waitingScript instead of Game.script.
			if (keyCode == -7 && !spinning) {
				GameCanvas.popScreen();
				Game.screen.miniGameOpen = false;
				Game.screen.flagL = true;
				if (Game.screen.waitingScript != null) {
					Game.screen.waitingScript.onCallback(0, 0, null);
				}
			}
		}
	}

	// ---- 触摸处理 ----
	public void pointerPressed(int x, int y) {
		if (introActive) {
			return;
		}
		boolean handled = false;
		if (messageBox.isActive()) {
			// handled records whether the local box used the touch. In the tutorial, such a touch
			// then becomes a confirm press.
			handled = messageBox.onTouch(x, y);
			if (!messageBox.isActive() && playMode == 0 && !tutorialMode) {
				GameCanvas.popScreen();
				Game.screen.miniGameOpen = false;
				if (Game.script != null) {
					Game.script.onCallback(0, 0, null);
				}
			}
			if (!tutorialMode) {
				return;
			}
		}
		if (Game.screen.messageBox.isActive()) {
			Game.screen.messageBox.onTouch(x, y);
		} else if (Game.gameMenu != null && Game.gameMenu.isBusy()) {
			Game.gameMenu.handlePointerPressed(x, y);
		} else if (tutorialMode && handled) {
			keyPressed(-5);
		} else {
			handleTouch(x, y);
		}
	}

	// ---- 帧绘制 ----
	public void paint(Graphics gfx) {
		try {
			frameCount++;
			if (introActive) {
				drawIntro(gfx);
			} else {
				// The spin is updated before drawing, so this frame already shows the moved
				// selector.
				updateSpin();
				drawWheel(gfx);
				// 绘制选中格子的选中框
				gfx.drawImage(selectorImage, slotPositions[selectedSlot][0] + panelX - 1, slotPositions[selectedSlot][1] + panelY - 1, 0);
				// 绘制剩余次数
				if (!spinning && (tutorialMode || playMode == 1)) {
					// In the tutorial and in single-turn mode the count shown is always 1.
					StringBuffer sb = new StringBuffer("剩余次数").append(':').append(1);
					gfx.setColor(0xfff8b2);
					BitmapFont.getInstance().drawAlignedString(gfx, sb.toString(), Screen.width >> 1, 115, 17);
					gfx.drawImage(captionImage, Screen.width >> 1, 180, 17);
					gfx.setColor(0xf7f2cb);
					DrawUtil.drawRegion(gfx, buttonSheet, Screen.width - buttonSheet.getWidth() >> 1, 187, 0, 0, buttonSheet.getWidth(), buttonSheet.getHeight() / 7);
				} else if (!spinning && !messageBox.isActive()) {
					gfx.drawImage(captionImage, Screen.width >> 1, 180, 17);
					gfx.setColor(0xf7f2cb);
					DrawUtil.drawRegion(gfx, buttonSheet, Screen.width - buttonSheet.getWidth() >> 1, 187, 0, 0, buttonSheet.getWidth(), buttonSheet.getHeight() / 7);
					if (remainingTurns > 0) {
						StringBuffer sb = new StringBuffer("剩余次数").append(':').append(remainingTurns);
						gfx.setColor(0xfff8b2);
						BitmapFont.getInstance().drawAlignedString(gfx, sb.toString(), Screen.width >> 1, 115, 17);
					} else {
						// With no free turns left, the price of the next paid spin is shown
						// instead.
						StringBuffer sb = new StringBuffer("花费金额").append(':').append(costFor(costIndex));
						gfx.setColor(0xfff8b2);
						BitmapFont.getInstance().drawAlignedString(gfx, sb.toString(), Screen.width >> 1, 115, 17);
					}
				}
				if (spinning && !messageBox.isActive()) {
					gfx.drawImage(captionImage, Screen.width >> 1, 180, 17);
					gfx.setColor(0xf7f2cb);
					DrawUtil.drawRegion(gfx, buttonSheet, Screen.width - buttonSheet.getWidth() >> 1, 187, 0, buttonSheet.getHeight() / 7 * 6, buttonSheet.getWidth(), buttonSheet.getHeight() / 7);
				}
				drawTutorial(gfx);
				// The local box is drawn over everything else. Otherwise the shared box and game
				// menu are layered on top.
				if (messageBox.isActive()) {
					messageBox.update();
					messageBox.draw(gfx);
				} else {
					if (Game.screen.messageBox.isActive() && !Game.gameMenu.isBusy()) {
						Game.screen.messageBox.update();
						Game.screen.messageBox.draw(gfx);
					}
					if (Game.gameMenu.isBusy()) {
						Game.gameMenu.paint(gfx);
						if (Game.screen.messageBox.isActive()) {
							Game.screen.messageBox.update();
							Game.screen.messageBox.draw(gfx);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception is printed, and the rest of that frame is not drawn.
			e.printStackTrace();
		}
	}
}
