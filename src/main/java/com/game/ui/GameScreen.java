/*
 * Runs the title menu: update() loads resources in steps across ticks, then keys and taps move a
 * selected entry through menu states and act on it. Selecting some entries sets menuOpen, which
 * sends input and painting to a popup page (save slots, help text, about text or link page) drawn
 * over the menu. The MessageBox overlay, whose callback is this screen, gets keys, taps, drags and
 * painting first whenever it is active. A confirmed slot load sets overlay.counter to 6, and
 * onStart then replaces this screen with a new GameScreen2 for that slot. Leaving for a game calls
 * releaseResources first.
 */
package com.game.ui;

/**
 * 主菜单界面：分步加载资源，处理菜单切换、读档、说明文本页与音乐开关。
 */
public class GameScreen  extends Screen implements MissionListener  {


	/**
	 * Drawn as is on the left of the entry box and mirrored on the right; its width also sizes
	 * both side tap areas.
	 */
	javax.microedition.lcdui.Image sideButtonImage;

    BitmapFont font;

	/**
	 * Set in initTitle; its musicOn flag decides which of the two music entries the arrow keys can
	 * reach.
	 */
	Engine soundManager;
	/** 当前滚动/绘制偏移量 */
	int scrollOffset;

	/** 文本内容高度，用于限制滚动范围 */
	int contentHeight;

	javax.microedition.lcdui.Image pageIcon;

	boolean redraw;

	private javax.microedition.lcdui.Image cursorImage;
	private javax.microedition.lcdui.Image arrowIcon;
	javax.microedition.lcdui.Image entryBoxImage;

	javax.microedition.lcdui.Image bottomBackground;
	javax.microedition.lcdui.Image topBackground;
	javax.microedition.lcdui.Image backdropImage;



	boolean keychange;
	/**
	 * While true, keyPressed hands every key to idle, which ignores it.
	 */
	boolean dead;
	boolean prevPressed;
	boolean nextPressed;

	/** 弹出页面是否打开 */
	boolean menuOpen;

	/** 当前主菜单选项 */
	int state;

	/** 存档选择页中选中的条目 */
	int selectedSlot;

    /**
     * Filled from string 110 and shown as the about page text.
     */
    char[] loadingText;
    char[] okText;
  char[] backText;
	char[] cancelText;
	char[] helpText;

	/** 公共功能面板图 */
	javax.microedition.lcdui.Image bottomButtonImage;

	/**
	 * Cached once so the drawn bottom buttons and their tap areas share the same width.
	 */
	int bottomButtonWidth;

	javax.microedition.lcdui.Image entryLabels;
	
	/**
	 * entryLabels holds seven equal frames, one per menu state 0..6.
	 */
	int entryLabelHeight;

	Animation2 titleAnimation;
	public GameScreen(){
		opaque = true;
		// The overlay is given this screen as its callback.
		overlay = new MessageBox();
		overlay.callback = this;
	}



	/**
	 * States 0..6 form the arrow-key cycle. A music entry names the action it performs, so
	 * selecting stateMusicOn turns music on and shows stateMusicOff next.
	 */
	final int stateNewGame = 0;
	final int stateContinue = 1;
	final int stateMusicOn = 2;
	final int stateMusicOff = 3;
	final int stateHelp = 4;
	final int stateAbout = 5;
	final int stateExit = 6;
	final int stateCount = 7;
	/**
	 * Lies outside 0..6, so the arrow wrap never reaches it.
	 */
	final int stateLinkPage = 10;

	/** 半分辨率蒙板像素，填充为半透明黑色 */
    int[] maskPixels = new int[(Screen.width >> 1) * (Screen.height >> 1)];

	final int tileWidth = 240;
	final int tileHeight = 30;
	/**
	 * Popup height in pixels. It starts at 10 and grows by dialogStep per drawn frame up to 240:
	 * 10, 40, ... 220, then 250 capped to 240. Content appears on the frame after the cap.
	 */
	int dialogHeight = 10;
	boolean loading = true;
	/**
	 * Next loading step for advanceInit. Steps 0..3 do work and step 4 ends loading.
	 */
	int initStep = 0;
	final int dialogStep = 30;
	
	
	private final int[][] knightMoves = new int[][]{{-2, -1}, {-1, -2}, {0, -2}, {1, -2}, {2, -1}, {2, -1}, {1, -2}, {0, -2}, {-1, -2}, {-2, -1}};

	private int bgTopX = 0;

	private int bgTopY = 0;

	private int bgBottomX = 0;

	private int bgBottomY = 0;
	final int textX = 22;
	final int textY = 60;
	int textWidth = Screen.width-40;
	final int textHeight = 180;
	/**
	 * Set by loadProfile. It chooses the link page's URL, right button text and -7 behaviour.
	 */
	private boolean saveExists = false;
	/**
	 * When it is null, drawTextPage draws ok/back buttons in place of text.
	 */
	private char[] linkText=null;
 	/**
 	 * The drag area spans the full width and is 240 px high, centred vertically: on a 480-high
 	 * screen it starts at y 120.
 	 */
 	int dragAreaWidth = Screen.width;
    final int dragAreaHeight= 240;
	int dragAreaX = 0;
	int dragAreaY = Screen.height-240>>1;
	MessageBox overlay;



	/**
	 * 点击底部左右按钮区域时转为软键 -6 / -7。
	 */
	private final void tapBottomButtons(int x, int y, boolean left, boolean right) {
		// The shift binds after the subtraction, so this is ((Screen.height - 200) >> 1) + 170.
		// A 480-high screen gives 140 + 170 = 310, as drawn. The left button sits 7 px from the left
		// edge and the right one mirrors it 7 px from the right edge.
		int y1=(Screen.height-200>>1)+170;
		if(left &&Game.hitTest(x,y,7,y1,bottomButtonWidth,bottomButtonImage.getHeight())) {
			this.keyPressed(-6);
		}
		if(right && Game.hitTest(x,y,Screen.width-bottomButtonWidth-7,y1,bottomButtonWidth,bottomButtonImage.getHeight())) {
			this.keyPressed(-7);
		}


	}

	private final void drawTextPage(javax.microedition.lcdui.Graphics g, char[] text) {

		drawFrame(g);

		// The popup grows before any content is drawn, so text only appears once dialogHeight has
		// reached 240.
		if (dialogHeight < 240) {
			dialogHeight += dialogStep;
			if (dialogHeight >= 240) {
				dialogHeight = 240;
			}
		} else


		if (text == null) {
			// Callers still draw their own bottom buttons after this, over these.
			drawBottomButtons(g,okText,backText);

		} else {
			// The clip keeps wrapped text scrolled above or below the text box from being drawn.
			g.setClip(textX ,textY, textWidth, textHeight);
			g.setColor(0);
			// The +10 pads the content height. scrollText and dragText both clamp scrollOffset to
			// contentHeight - textHeight.
			contentHeight=font.drawWrapped(g, text, textX, textY-scrollOffset, textWidth)+10;
			// The full clip is restored first because the scroll bar sits outside the text box, 10
			// px right of it.
			g.setClip(0, 0, Screen.width, Screen.height);
			font.drawScrollBar(g, textWidth+textX+10,textY, textHeight, scrollOffset, contentHeight-textHeight);
				
		}

	}

	/** 绘制底部左右按钮。 */
	private final void drawBottomButtons(javax.microedition.lcdui.Graphics g, char[] leftText, char[] rightText) {

		int y2=(Screen.height-200>>1)+170;
		if (leftText != null) {

			DrawUtil.drawRegion(g,bottomButtonImage,7, y2, 0,0,bottomButtonWidth,bottomButtonImage.getHeight());
			// arrowIcon holds seven equal-height frames. The left button shows frame 0 and the
			// right button shows frame 1.
			DrawUtil.drawRegion(g,arrowIcon,30, y2+7, 0, 0, arrowIcon.getWidth(), arrowIcon.getHeight()/7);

		}

		if (rightText != null) {

			DrawUtil.drawRegion(g,bottomButtonImage,Screen.width-bottomButtonWidth-7, y2, 0,0,bottomButtonWidth,bottomButtonImage.getHeight());

			DrawUtil.drawRegion(g,arrowIcon,Screen.width-bottomButtonWidth-7+26, y2+7, 0, arrowIcon.getHeight()/7, arrowIcon.getWidth(), arrowIcon.getHeight()/7);

		}

	}

	/** 按键总入口：根据当前页面状态拆分到不同页。 */
	private final void handlePageKey(int key) {

		// An active overlay takes every key, and the page underneath gets none.
		if(overlay.isActive()) {

			overlay.onKeyPressed(key);

		}else {

		
			switch (state) {


				case stateContinue:
					handleSlotKey(key);

					break;
				case stateHelp:
					scrollText(key);

					break;
				case stateAbout:
					scrollText(key);

					break;
				case stateLinkPage:
					handleLinkKey(key);
					break;

					default:
			}

		}
	}


	private void drawBackdrop(javax.microedition.lcdui.Graphics g) {

		
		int x = (backdropImage.getWidth()) >> 1;
		// Anchor 36 is BOTTOM|LEFT, so the backdrop's bottom edge sits on the screen bottom. x
		// subtracts half the width by hand to center it.
		g.drawImage(backdropImage, (Screen.width>>1)- x, Screen.height, 36);
	}

	/** 拖动滚动处理：仅用于带可滚动内容的页面。 */
	private final boolean dragPage(int prevX, int prevY, int currentX, int currentY) {
		boolean keyhandle=false;

		// A drag while the overlay is active is not handled and returns false.
		if(overlay.isActive()) {


		
		}else{
			switch (state) {
			case stateHelp:
			case stateAbout:
				keyhandle=dragText(prevX, prevY, currentX, currentY);
				break;

			}
		}

		return keyhandle;

	}

	/**
	 * Each key scrolls 21 px, and only when the content is taller than textHeight. For example, with
	 * contentHeight 400 and textHeight 180 the offset stays in 0..220.
	 */
	private final void scrollText(int key) {

		switch (key) {
			case -2:
			case 56:// 8
				if(contentHeight>textHeight) {
					scrollOffset += 21;
					if (scrollOffset >= contentHeight -textHeight) {
						scrollOffset =contentHeight- textHeight;
					}
				}
				break;
			case -1:
			case 50:// 2
				if(contentHeight>textHeight) {
					scrollOffset -=21;
					if (scrollOffset < 0) {
						scrollOffset = 0;
					}
				}
				break;
			// Closing resets the offset, so the next text page opens at its top.
			case -7:
				menuOpen=false;
				scrollOffset = 0;
				break;

		}
	}

	/** 按当前状态绘制弹出页面。 */
	private final void drawPage(javax.microedition.lcdui.Graphics g) {
		// States without a page, such as new game or the music entries, draw nothing here.
		switch (state) {

		case stateContinue:
			drawSlotPage(g);
			break;

		case stateHelp:
			drawHelpPage(g);
			break;

		case stateAbout:
			drawAboutPage(g);
		break;
			case stateLinkPage:
				drawLinkPage(g);
				break;

			}
		}

	private boolean dragText(int prevX, int prevY, int currentX, int currentY) {
		boolean keyhandle=false;
		if(contentHeight>textHeight) {
			// Both the start and end points must lie in the drag area.
			if(Game.hitTest(prevX, prevY, dragAreaX, dragAreaY, dragAreaWidth, dragAreaHeight)
				&&Game.hitTest(currentX, currentY, dragAreaX, dragAreaY, dragAreaWidth, dragAreaHeight)){
				int deltaY=currentY-prevY;
				// Movement is taken in whole 10 px steps, truncating toward zero. For example,
				// deltaY -27 gives step -2 and adds 20 to scrollOffset, so dragging up scrolls
				// down. Moves under 10 px change nothing and return false.
				int step=(deltaY)/10;
				if (step!=0) {
					scrollOffset -= step*10;
					scrollOffset=scrollOffset>contentHeight-textHeight?contentHeight-textHeight:scrollOffset;
					scrollOffset=scrollOffset<0?0:scrollOffset;
					keyhandle=true;

				}
				
			}
		}

		
		return keyhandle;

	}



	/** 存档选择页按键：上下选择，确认时读取所选存档。 */
	private final void handleSlotKey(int key) {
		switch (key) {

			case -7:
				menuOpen=false;
				break;
			case -2:
			case 56:// 8
				// Three save slots, so selectedSlot stays in 0..2.
				if (selectedSlot < 2) {
					selectedSlot++;
				}
				break;
			case -1:
			case 50:// 2
				
				if (selectedSlot > 0) {
					selectedSlot--;
				}
				break;

			case -6:
			case -5:
			case 53://5
				// Missions are reset before the slot is checked, whether or not it holds a save.
				MissionManager.getInstance().resetAll();
				StringTable stringTable = StringTable.getInstance();
				// saveDescs holds two entries per slot, so slot 2 reads index 4. A null entry
				// means an empty slot and shows message 103. Otherwise counter 6 marks a pending
				// load that onStart acts on, and confirmation text 104 is shown.
				if(overlay.saveDescs[selectedSlot<<1]==null) {
					overlay.showPlainMessage(stringTable.get((short) 103));
				}else {

					overlay.counter=6;
					overlay.showConfirm(stringTable.get((short) 104));
					
				}

				
				break;


		}

	}

	

	/** 弹出页面的点击分发。 */
	private final void tapPage(int x,int y) {
		
		if(overlay.isActive()) {

			overlay.onTouch(x ,y);

		}else {
			
			switch (state) {

			case stateContinue:
				tapSlotList(x,y);
				break;

			case stateHelp:
				tapScrollButtons(x,y);
				break;
			case stateAbout:
				tapScrollButtons(x,y);
				break;
			case stateLinkPage:
				tapBottomButtons(x,y,true,true);
				break;

				default:
				}
			}
	}





	/** 通用窗口绘制：负责绘制黑边、边框、内底色与四角装饰。 */
	private final void drawFrame(javax.microedition.lcdui.Graphics g) {

		// The shift binds after both subtractions, which centres the frame: a 480-high screen and
		// a 240-high dialog give y 119.
		int y= Screen.height-2-dialogHeight>>1;
		// Three nested one-pixel outlines (black, brown, dark) are drawn, then the light fill
		// inside them.
		g.setColor(0);
		g.drawRect(0, y, Screen.width, dialogHeight);
		g.setColor(0x8f5d3a);
		g.drawRect(1, y+1, Screen.width-2, dialogHeight-2);
		g.setColor(0x201911);
		g.drawRect(2, y+2, Screen.width-4, dialogHeight-4);
		g.setColor(0xabd6bc);
		g.fillRect(3, y+3, Screen.width-5, dialogHeight-5);

		// backImage is the image 199 that loadResources set on Game.screen. It is placed at each
		// corner with a different transform and anchor, and only once the frame is at least twice
		// its height.
		javax.microedition.lcdui.Image qi = Game.screen.backImage;
		int iw = qi.getWidth();
		int ih = qi.getHeight();
		if (dialogHeight >= ih << 1) {
			g.drawImage(qi, 0, dialogHeight + y, 36);
			DrawUtil.drawRegion(g,qi,0,0,iw,ih,5,0,y,20);
			DrawUtil.drawRegion(g,qi,0,0,iw,ih,3,Screen.width+0,y,24);
			DrawUtil.drawRegion(g,qi,0,0,iw,ih,2,Screen.width+0,y+dialogHeight,40);
		}
	}

	private void idle(int key) {
	}


	/** 存档选择页点击：选中条目，再次点击同一条目则确认。 */
	private final void tapSlotList(int x, int y) {

		// The list is centred: on a 480-wide, 480-high screen px is 140 and py is 190, so a tap at
		// y 250 lands on row 1.
		int px=(Screen.width-200)>>1;
		int py= (Screen.height-200>>1)+50;
		int id=-1;

		// The slot list is 200x150 with 50 px rows, as MessageBox.drawTitleSlotMenu draws it, giving
		// ids 0..2. The clamp keeps a hit on the bottom edge in row 2.
		if(Game.hitTest(x, y,px,py,200, 150)) {
			
	
			id=(y-py)/50;
			if(id>=3)
				id=2;
		}
		// A tap outside the list falls through to both bottom buttons.
		if(id==-1) {
			
			tapBottomButtons(x,y,true,true);
			
		}else {
			//相同则点击



			if(selectedSlot==id) {
				// A second tap on the selected row acts as the confirm key, which starts the slot
				// load in handleSlotKey.
				this.keyPressed(-5);
			}else {
				selectedSlot=id;
			}
		}


	}

	/** 存档选择页：展开动画结束后绘制存档列表与底部按钮。 */
	private final void drawSlotPage(javax.microedition.lcdui.Graphics g) {
		drawFrame(g);
		if (dialogHeight < 240) {

			dialogHeight += dialogStep;
			if (dialogHeight >= 240) {
				dialogHeight = 240;
			}
		} else{
			int y=Screen.height-200>>1;
			// Slots are drawn by the overlay at the same top y that tapSlotList uses for hit
			// testing.
			overlay.drawTitleSlotMenu(g, y, selectedSlot, cursorImage, true);
			drawBottomButtons(g,okText,backText);

		}

	}

	private void setLayoutByWidth() {

		// Background offsets per screen width. Any other width keeps offsets of 0 and leaves
		// layoutIndex unchanged.
		switch (Screen.width){
			case 427:
				GameCanvas.layoutIndex=1;
				bgTopX = -70;
				bgTopY = -70;
				bgBottomX = -40;
				bgBottomY = -40;
				break;
			case 480:
				bgTopX = -90;
				bgTopY = -70;
				bgBottomX = -20;
				bgBottomY = -40;
				GameCanvas.layoutIndex=2;

				break;
			// Widths 533 and 597 both use layoutIndex 3.
			case 533:
				bgTopX = -90;
				bgTopY = -70;
				bgBottomX = -20;
				bgBottomY = -40;
				GameCanvas.layoutIndex=3;

				break;
			case 569:
				bgTopX = -70;
				bgTopY = -50;
				bgBottomX = -20;
				bgBottomY = -40;
				GameCanvas.layoutIndex=4;
				break;
			case 597:
				bgTopX = -90;
				bgTopY = -70;
				bgBottomX = -20;
				bgBottomY = -40;
				GameCanvas.layoutIndex=3;

				break;
			case 640:
				bgTopX = -70;
				bgTopY = -50;
				bgBottomX = 0;
				bgBottomY = -40;
				GameCanvas.layoutIndex=5;
				break;
			case 854:
				bgTopX = -70;
				bgTopY = -50;
				bgBottomX = 0;
				bgBottomY = -40;
				GameCanvas.layoutIndex=6;
				break;
			case 800:
				bgTopX = -70;
				bgTopY = -50;
				bgBottomX = 0;
				bgBottomY = -40;
				GameCanvas.layoutIndex=7;
				break;
			case 960:
				bgTopX = -70;
				bgTopY = -50;
				bgBottomX = 0;
				bgBottomY = -40;
				GameCanvas.layoutIndex=8;
				break;


		}
	}




	/** 链接页按键：-6 打开链接，-7 关闭页面或停止玩家。 */
	private final void handleLinkKey(int key) {
		switch (key) {


			case -7:
				if (saveExists) {
					menuOpen=false;
				}else{

					// With no save, -7 clears the canvas's running flag instead of closing the
					// page.
					Game.gameCanvas.running = false;
				}
				break;
			case -6:


					launchUrl();

				break;
		}
	}

	private final void tapScrollButtons(int x, int y) {



		// The up and down scroll buttons use fixed 16 px squares that do not scale with screen
		// size.
		if (Game.hitTest(x, y, 222, 65, 16, 16)) {
			this.keyPressed(-1);
		}else if (Game.hitTest(x, y, 222, 218, 16, 16)) {
			this.keyPressed(-2);
		}
		// Only the right (back) bottom button is live on text pages.
		tapBottomButtons(x, y,false,true);
	}

	/** 绘制主菜单背景、标题与左右切换按钮。 */
	private final void drawMain(javax.microedition.lcdui.Graphics g) {

		// Drawn back to front: backdrop, bottom and top backgrounds, entry box, side buttons, then
		// the label for the current state.
		drawBackdrop(g);
		g.drawImage(bottomBackground ,bgBottomX ,bgBottomY ,0);
		g.drawImage(topBackground ,bgTopX ,bgTopY ,0);
		int  y=Screen.height-entryBoxImage.getHeight()-10;
		// The shift binds after the subtraction, which centres the box horizontally.
		int  x= Screen.width-entryBoxImage.getWidth()>>1;
		g.drawImage(entryBoxImage,x,y,0);
		int leftX=x-sideButtonImage.getWidth()-5;
		int lx=x+entryBoxImage.getWidth()+5;
		g.drawImage(sideButtonImage,leftX,y+10,0);
		DrawUtil.drawRegion(g,sideButtonImage,0,0,sideButtonImage.getWidth(),sideButtonImage.getHeight(),2,lx,y+10,0);
		// entryLabels is a vertical strip of frames, one per menu state. The source y is
		// entryLabelHeight * state.
		DrawUtil.drawRegion(g,entryLabels,(Screen.width-entryLabels.getWidth())>>1,y+12,0,entryLabelHeight*state,entryLabels.getWidth(),entryLabelHeight);

	}

	/** 加载主菜单用到的图片与文本。 */
	private void loadResources()  {

		// The script is cleared and any map is disposed before menu assets load.
		Game.script = null;
		if (Game.map != null) {
			Game.map.dispose();
		}
        Assets bank = Assets.getInstance();
		titleAnimation=new Animation2();
		Registry.getInstance().load((short) 106,titleAnimation);
		titleAnimation.rewind();
		// Game.screen is replaced by a new GameScreen2 here. drawFrame reads its backImage, and
		// startNewGame later pushes this same instance.
		Game.screen = new GameScreen2();
        Game.screen.backImage = bank.loadImage((short) 199);
        entryBoxImage = bank.loadImage((short) 263);
        bottomBackground = bank.loadImage((short) 265);
        topBackground = bank.loadImage((short) 264);
        sideButtonImage = bank.loadImage((short) 210);
        bottomButtonImage = bank.loadImage((short) 51);
		bottomButtonWidth = bottomButtonImage.getWidth();
        entryLabels = bank.loadImage((short) 218);
        entryLabelHeight = entryLabels.getHeight() / 7;
        arrowIcon = bank.loadImage((short) 268);
        pageIcon = bank.loadImage((short) 215);


		// Every mask pixel becomes ARGB 0x7f000000, a half-alpha black.
		int len = maskPixels.length;

		for (int i = 0; i < len; i++) {

			maskPixels[i] = 0x7f000000;

		}
		backdropImage = bank.loadImage((short) 213);
        cursorImage = bank.loadImage((short) 59);
		StringTable stringTable = StringTable.getInstance();
		loadingText =  stringTable.get((short) 110);
		okText = stringTable.get((short) 27);
		backText =  stringTable.get((short) 28);
		cancelText = stringTable.get((short) 53);
		helpText =stringTable.get((short) 194);
		
	}


	/** 第一页说明文本。 */
	private final void drawHelpPage(javax.microedition.lcdui.Graphics g) {

		drawTextPage(g, helpText);
		drawBottomButtons(g,null,backText);
			
	}


	private void releaseResources() {

        Assets bank = Assets.getInstance();
		// The title animation and assets are released by id. Both ways of leaving for a game call
		// this first.
		titleAnimation.releaseResources();
		bank.release((short) 199);
		bank.release((short) 210);
		bank.release((short) 51);
		bank.release((short) 218);
		bank.release((short) 212);
		bank.release((short) 214);
		bank.release((short) 216);
		bank.release((short) 213);
		bank.release((short) 211);
		bank.release((short) 217);
		bank.release((short) 59);
		bank.release((short) 110);
		bank.release((short) 263);
		bank.release((short) 264);
		bank.release((short) 265);
		bank.release((short) 268);
		bank.release((short) 215);
	}

	/** 第二页说明文本。 */
	private final void drawAboutPage(javax.microedition.lcdui.Graphics g) {
		drawTextPage(g, loadingText);
		drawBottomButtons(g,null,backText);


	}

	/** 获取字体与声音管理器，读取存档描述，并按屏幕宽度设置布局。 */
	private void initTitle() {

		font = BitmapFont.getInstance();
		soundManager=Engine.getInstance();
		// The overlay shares the game's save descriptions, which handleSlotKey reads to tell empty
		// slots apart.
		overlay.saveDescs=Game.saveDescs;
		System.out.println("GameContext.saveDescs="+Game.saveDescs.toString());
		setLayoutByWidth();



	}

	/** 链接页：绘制文本与底部按钮。 */
	private final void drawLinkPage(javax.microedition.lcdui.Graphics g) {
		drawTextPage(g,linkText);
		if (saveExists) {
			drawBottomButtons(g,okText,backText);
		} else {
			drawBottomButtons(g,okText,cancelText);
		}
	}

	/** 初始化玩家数据并检查是否已有存档。 */
	private void loadProfile() {

		// The player is initialised before the save store is asked whether a save exists.
		Game.initPlayer();
		saveExists = Game.store.hasSave();

	}

	private void updateOverlay() {

		if(overlay.isActive()){
			overlay.update();
		}

	}

	private void advanceInit() {

		SplashScreen.splashShowing = false;

		// Each update call runs one step, so loading takes five calls: steps 0..3 do work, and the
		// fifth call finds initStep 4, ends loading, starts looping music and pops the canvas's
		// top screen.
		switch (initStep) {
			case 0:
				Engine.getInstance().stopAll();
				GameCanvas.loadResources();
				break;
			case 1:
				loadResources();// 加载资源
				break;

            case 2:
                initTitle();
                break;
            case 3:
                loadProfile();
                break;
        }

		if (initStep < 4) {
			initStep++;
		} else {

			loading = false;
			Engine.getInstance().play("main.mid", true);//playMusic
			GameCanvas.popScreen();

		}
	}

	private void startNewGame() {

		// Resources are released, missions reset and sound stopped before this screen is popped.
		// The GameScreen2 created in loadResources is then reset, pushed and sent to its menu.
		releaseResources();

		MissionManager.getInstance().resetAll();
		Engine.getInstance().stopAll();
		GameCanvas.popScreen();
		GameScreen2 screen2=Game.screen;
		screen2.resetFlags();
		GameCanvas.pushScreen(Game.screen);
		screen2.returnToMenu();

	}

	/** 主选单入口：按当前主选项执行对应操作。 */
	private final void selectEntry() {

		switch (state) {
			case stateNewGame:
				startNewGame();
				break;
			case stateContinue:
				menuOpen=true;
				selectedSlot=0;

				break;

			case stateMusicOn:
				// Turning music on sets volume 3 and starts playback, then shows the "music off"
				// entry.
				state = stateMusicOff;
				soundManager.musicOn = true;
				soundManager.setVolume(3);
				soundManager.start();

				break;
			case stateMusicOff:
				state = stateMusicOn;
				soundManager.musicOn = false;
				soundManager.setVolume(0);
				soundManager.pause();

				break;

			case stateHelp:
				menuOpen=true;
				break;

			case stateAbout:
				menuOpen=true;
			break;

			case stateExit:
				// A missing URL or the literal text "null" clears the running flag. Any other URL
				// opens the link page.
				if(Game.url== null || Game.url.equals("null")){
					Game.gameCanvas.running = false;
				}else {
					state = stateLinkPage;
					menuOpen = true;
				}
				break;
			case stateLinkPage:
				state = stateLinkPage;
				menuOpen=true;
				break;
			default:
				break;
		}
	}

	private final void launchUrl() {

		try {

			// The running flag is cleared before the platform request, and any exception from the
			// request is ignored.
			if (saveExists) {
				Game.gameCanvas.running = false;
				Game.midlet.platformRequest(Game.store.getUrl());
			} else {
				Game.gameCanvas.running = false;
				Game.midlet.platformRequest(Game.url);
			}
		} catch (Exception ignored) {
		}
	}
	///////////////////////////////////////////
	/// Override methods implementation
	///////////////////////////////////////////
	public void startGame() {
		SplashScreen splashScreen=new SplashScreen();
		splashScreen.start();
		// The splash is pushed and loading is set, so update() runs advanceInit from then on.
		GameCanvas.pushScreen(splashScreen);
		loading=true;
	}
	@Override
	public void onEnd() {

	}
	@Override
	public void onStart() {

		// Only a confirmed slot load (counter 6, set in handleSlotKey) replaces this screen with a
		// fresh GameScreen2 started at that slot.
		if(overlay.counter==6){

			releaseResources();
			GameCanvas.popScreen();

			GameScreen2 screen = new GameScreen2();
			Engine.getInstance().stopAll();
			Engine.getInstance().reset();
			screen.saveSlot=selectedSlot;
			screen.loadState=3;
			GameCanvas.pushScreen(screen);
			Game.screen=screen;
			screen.openStartScreen();
		}
	}

	@Override
	public ScriptPlayer getState() {
		return null;

	}

	@Override
	public void keyPressed(int keyCode) {

		if(overlay.isActive()){

			overlay.onKeyPressed(keyCode);

		}else {

			
			if (dead) {
				idle(keyCode);
			} else if (menuOpen) {
				handlePageKey(keyCode);
			} else {


				switch (keyCode) {
					case 52:
					case -3:
						// Left skips the hidden music entry. With music off, from help it steps
						// back to the "music on" entry. With music on it lands on "music off", and
						// from there jumps over "music on" to continue.
						if (state==stateMusicOff) state--;
						if (state==stateHelp&&!soundManager.musicOn) state--;
						state--;
						// Arrow navigation wraps over 0..6. State 10 is reached only through
						// selectEntry.
						if (state < 0) {
							state = stateExit;
						}
						prevPressed = true;
						redraw = true;
						keychange = true;

						break;
					case -4:
					case 54:
						if (state==stateMusicOn) state++;
						// Right mirrors the left-key skipping, so from continue it reaches "music
						// off" when music is on and "music on" when it is off.
						if (state==stateContinue&&soundManager.musicOn) state++;
						state++;
						if (state >= stateCount) {
							state =stateNewGame;
						}
						nextPressed = true;
						redraw = true;
						keychange = false;
						break;
					case -5:
					case 53:

						// The popup restarts its grow animation each time an entry is selected.
						dialogHeight = 10;
						selectEntry();
						break;


				}
			}
		}
	}

	@Override
	public void pointerPressed(int x, int y) {

		if(menuOpen){
			tapPage(x,y);
		}else{

			// Unless majorVersion is "21", the pay panel sees every tap on the main menu before
			// the menu's own hit tests.
			if(!Game.majorVersion.equals("21"))
				Game.payPanel.onPointer(x, y);


			int w=entryBoxImage.getWidth();
			// The tap height is the full height of the entryLabels strip, all seven frames, rather
			// than one label.
			int h=entryLabels.getHeight();
			int x1 = Screen.width - w>>1;
			int y1 = Screen.height-entryBoxImage.getHeight()-10;
			if(Game.hitTest(x,y,x1,y1,w,h)){//确定
				keyPressed(-5);

			}else if(Game.hitTest(x,y,x1-sideButtonImage.getWidth()-5,y1,sideButtonImage.getWidth(),h)){//上一项
				keyPressed(-3);
			}else if(Game.hitTest(x,y,x1+w+5,y1,sideButtonImage.getWidth(),h)){//下一项
				keyPressed(-4);

			}

		}

	}

	@Override
	public void paint(javax.microedition.lcdui.Graphics g) {
		// Painted back to front: menu, pay panel, popup page, then the overlay on top.
		drawMain(g);
		if(!Game.majorVersion.equals("21"))
			Game.payPanel.paint(g);
		if(menuOpen){
			drawPage(g);
		}
		if (overlay.isActive()) overlay.draw(g);

	}

	@Override
	public boolean pointerDragged(int startX, int startY, int endX, int endY) {

		if(overlay.isActive()){
		}else if(menuOpen){
			return dragPage(startX ,startY ,endX ,endY);
		}


		return false;
	}

	@Override
	public void update() {
		//轮询式状态机
		if (loading) {
			// Each tick either advances loading or, once loaded, updates the overlay if it is
			// active.
			advanceInit();
		} else {
			updateOverlay();
		}

	}

}
