package com.game.ui;

/**
 * 主菜单界面：分步加载资源，处理菜单切换、读档、说明文本页与音乐开关。
 */
public class GameScreen  extends Screen implements MissionListener  {


	javax.microedition.lcdui.Image leftBoxImage;

    BitmapFont descriptors;

	Engine soundManager;
	/** 当前滚动/绘制偏移量 */
	int scrollOffset;

	/** 文本内容高度，用于限制滚动范围 */
	int scrollLimit;

	javax.microedition.lcdui.Image pageIcon;

	boolean redraw;

	private javax.microedition.lcdui.Image buttonIcon;
	private javax.microedition.lcdui.Image arrowIcon;
	javax.microedition.lcdui.Image titleImage;

	javax.microedition.lcdui.Image topBackground;
	javax.microedition.lcdui.Image bottomBackground;
	javax.microedition.lcdui.Image logoImage;



	boolean keychange;
	boolean dead;
	boolean prevPressed;
	boolean nextPressed;

	/** 弹出页面是否打开 */
	boolean menuOpen;

	/** 当前主菜单选项 */
	int state;

	/** 存档选择页中选中的条目 */
	int selectedIndex;

    char[] titleText;
    char[] headerText;
  char[] footerText;
	char[] hintText;
	char[] infoText;

	/** 公共功能面板图 */
	javax.microedition.lcdui.Image panelFrame;

	int panelWidth;

	javax.microedition.lcdui.Image progressBar;
	
	int barStep;

	Animation2 gameData;
	public GameScreen(){
		opaque = true;
		overlay = new MessageBox();
		overlay.callback = this;
	}



	final int stateIdle = 0;
	final int stateMenu = 1;
	final int stateOptions = 2;
	final int stateHelp = 3;
	final int stateScores = 4;
	final int stateResume = 5;
	final int stateLoad = 6;
	final int stateSave = 7;
	final int stateGame = 10;

	/** 半分辨率蒙板像素，填充为半透明黑色 */
    int[] tileTable = new int[(Screen.width >> 1) * (Screen.height >> 1)];

	final int tileWidth = 240;
	final int tileHeight = 30;
	int dialogHeight = 10;
	boolean running = true;
	int initStep = 0;
	final int dialogStep = 30;
	
	
	private final int[][] knightMoves = new int[][]{{-2, -1}, {-1, -2}, {0, -2}, {1, -2}, {2, -1}, {2, -1}, {1, -2}, {0, -2}, {-1, -2}, {-2, -1}};

	private int bgTopX = 0;

	private int bgTopY = 0;

	private int bgBottomX = 0;

	private int bgBottomY = 0;
	final int boxTop = 22;
	final int boxBottom = 60;
	int boxLeft = Screen.width-40;
	final int boxWidth = 180;
	private boolean resumable = false;
	private char[] savedText=null;
 	int viewWidth = Screen.width;
    final int viewHeight= 240;
	int touchX = 0;
	int touchY = Screen.height-240>>1;
	MessageBox overlay;



	/**
	 * 点击底部左右按钮区域时转为软键 -6 / -7。
	 */
	private final void tapArrows(int x, int y, boolean left, boolean right) {
		// The shift binds after the subtraction, so this is ((Screen.height - 200) >> 1) + 170.
		// A 480-high screen gives 140 + 170 = 310, as drawn. The left button sits 7 px from the left
		// edge and the right one mirrors it 7 px from the right edge.
		int y1=(Screen.height-200>>1)+170;
		if(left &&Game.hitTest(x,y,7,y1,panelWidth,panelFrame.b())) {
			this.keyPressed(-6);
		}
		if(right && Game.hitTest(x,y,Screen.width-panelWidth-7,y1,panelWidth,panelFrame.b())) {
			this.keyPressed(-7);
		}


	}

	private final void drawPanel(javax.microedition.lcdui.Graphics g, char[] text) {

		drawFrame(g);

		// The window grows 30 px per frame, from 10 to 240: 40, 70, ... 220, then 250 clamped to
		// 240. Because of the else, the text is drawn only on frames after the growth has
		// finished.
		if (dialogHeight < 240) {
			dialogHeight += dialogStep;
			if (dialogHeight >= 240) {
				dialogHeight = 240;
			}
		} else


		if (text == null) {
			drawTextPanel(g,headerText,footerText);

		} else {
			g.d(boxTop ,boxBottom, boxLeft, boxWidth);
			g.a(0);
			// The +10 pads the content height. scrollText and dragList both clamp scrollOffset to
			// scrollLimit - boxWidth.
			scrollLimit=descriptors.drawWrapped(g, text, boxTop, boxBottom-scrollOffset, boxLeft)+10;
			g.d(0, 0, Screen.width, Screen.height);
			int selX=boxLeft+boxTop+10;
			descriptors.drawSelectorFrame(g, selX,boxBottom, boxWidth, scrollOffset, scrollLimit-boxWidth);
				
		}

	}

	/** 绘制底部左右按钮。 */
	private final void drawTextPanel(javax.microedition.lcdui.Graphics g, char[] textU, char[] textD) {

		int y2=(Screen.height-200>>1)+170;
		if (textU != null) {

			DrawUtil.drawRegion(g,panelFrame,7, y2, 0,0,panelWidth,panelFrame.b());
			DrawUtil.drawRegion(g,arrowIcon,30, y2+7, 0, 0, arrowIcon.a(), arrowIcon.b()/7);

		}

		if (textD != null) {

			DrawUtil.drawRegion(g,panelFrame,Screen.width-panelWidth-7, y2, 0,0,panelWidth,panelFrame.b());

			DrawUtil.drawRegion(g,arrowIcon,Screen.width-panelWidth-7+26, y2+7, 0, arrowIcon.b()/7, arrowIcon.a(), arrowIcon.b()/7);

		}

	}

	/** 按键总入口：根据当前页面状态拆分到不同页。 */
	private final void handleKey(int key) {

		// An active overlay takes every key, so the page underneath never sees input while a
		// message is shown.
		if(overlay.isActive()) {

			overlay.onKeyPressed(key);

		}else {

		
			switch (state) {


				case 1:
					menuCommand(key);

					break;
				case 4:
					scrollText(key);

					break;
				case 5:
					scrollText(key);

					break;
				case 10:
					handleMenuCommand(key);
					break;

					default:
			}

		}
	}


	private void drawLogo(javax.microedition.lcdui.Graphics g) {

		
		int y=Screen.height;
		int x = (logoImage.a()) >> 1;
		// Anchor 36 is BOTTOM|LEFT, so the logo's bottom edge sits on the screen bottom. x
		// subtracts half the width by hand to center it.
		g.drawImage(logoImage, (Screen.width>>1)- x, y, 36);
	}

	/** 拖动滚动处理：仅用于带可滚动内容的页面。 */
	private final boolean dragBox(int prevX, int prevY, int currentX, int currentY) {
		boolean keyhandle=false;

		if(overlay.isActive()) {


		
		}else{
			switch (state) {
			case 4:
			case 5:
				keyhandle=dragList(prevX, prevY, currentX, currentY);
				break;

			}
		}

		return keyhandle;

	}

	/**
	 * Each key scrolls 21 px, and only when the content is taller than boxWidth. For example, with
	 * scrollLimit 400 and boxWidth 180 the offset stays in 0..220.
	 */
	private final void scrollText(int key) {

		switch (key) {
			case -2:
			case 56:// 8
				if(scrollLimit>boxWidth) {
					scrollOffset += 21;
					if (scrollOffset >= scrollLimit -boxWidth) {
						scrollOffset =scrollLimit- boxWidth;
					}
				}
				break;
			case -1:
			case 50:// 2
				if(scrollLimit>boxWidth) {
					scrollOffset -=21;
					if (scrollOffset < 0) {
						scrollOffset = 0;
					}
				}
				break;
			case -7:
				// Closing resets the offset, so the next page opens at its top.
				menuOpen=false;
				scrollOffset = 0;
				break;

		}
	}

	/** 按当前状态绘制弹出页面。 */
	private final void drawCurrentState(javax.microedition.lcdui.Graphics g) {
		switch (state) {

		case 1:
			drawChoiceScreen(g);
			break;

		case 4:
			drawMenuA(g);
			break;

		case 5:
			drawMenuB(g);
		break;
			case 10:
				drawSaved(g);
				break;

			}
		}

	private boolean dragList(int prevX, int prevY, int currentX, int currentY) {
		boolean keyhandle=false;
		if(scrollLimit>boxWidth) {
			// Both the start and end points must lie inside the centered 240-high touch area.
			if(Game.hitTest(prevX, prevY, touchX, touchY, viewWidth, viewHeight)
				&&Game.hitTest(currentX, currentY, touchX, touchY, viewWidth, viewHeight)){
				int deltaY=currentY-prevY;
				// Drag distance is cut to whole 10 px steps. A 25 px drag scrolls 20 px, and a
				// drag under 10 px does nothing and reports the event as unhandled. Dragging down
				// lowers the offset.
				int step=(deltaY)/10;
				if (step!=0) {
					scrollOffset -= step*10;
					scrollOffset=scrollOffset>scrollLimit-boxWidth?scrollLimit-boxWidth:scrollOffset;
					scrollOffset=scrollOffset<0?0:scrollOffset;
					keyhandle=true;

				}
				
			}
		}

		
		return keyhandle;

	}



	/** 存档选择页按键：上下选择，确认时读取所选存档。 */
	private final void menuCommand(int key) {
		switch (key) {

			case -7:
				menuOpen=false;
				break;
			case -2:
			case 56:// 8
				// Three save slots, so selectedIndex stays in 0..2.
				if (selectedIndex < 2) {
					selectedIndex++;
				}
				break;
			case -1:
			case 50:// 2
				
				if (selectedIndex > 0) {
					selectedIndex--;
				}
				break;

			case -6:
			case -5:
			case 53://5
				// Missions are reset before either branch runs, even if the slot turns out to be
				// empty.
				MissionManager.getInstance().resetAll();
				StringTable stringTable = StringTable.getInstance();
				// saveDescs holds two entries per slot. A null first entry marks an empty slot, so
				// slot 2 checks index 4.
				if(overlay.saveDescs[selectedIndex<<1]==null) {
					char[]txt= stringTable.get((short) 103);
					
					overlay.showPlainMessage(txt);
				}else {

					// counter 6 is what onStart checks to start the selected save once the confirm
					// closes.
					overlay.counter=6;
					char[]txt= stringTable.get((short) 104);
					overlay.showConfirm(txt);
					
				}

				
				break;


		}

	}

	

	/** 弹出页面的点击分发。 */
	private final void tapGame(int x,int y) {
		
		if(overlay.isActive()) {

			overlay.onTouch(x ,y);

		}else {
			
			switch (state) {

			case 1:
				tapChoice(x,y);
				break;

			case 4:
				tapButtons(x,y);
				break;
			case 5:
				tapButtons(x,y);
				break;
			case 10:
				tapArrows(x,y,true,true);
				break;

				default:
				}
			}
	}





	/** 通用窗口绘制：负责绘制黑边、边框、内底色与四角装饰。 */
	private final void drawFrame(javax.microedition.lcdui.Graphics g) {

		// Centers the window vertically. With height 480 and dialogHeight 240: (480 - 2 - 240) >>
		// 1 = 119.
		int y= Screen.height-2-dialogHeight>>1;
		g.a(0);
		g.c(0, y, Screen.width, dialogHeight);
		g.a(0x8f5d3a);
		g.c(1, y+1, Screen.width-2, dialogHeight-2);
		g.a(0x201911);
		g.c(2, y+2, Screen.width-4, dialogHeight-4);
		g.a(0xabd6bc);
		g.b(3, y+3, Screen.width-5, dialogHeight-5);

		javax.microedition.lcdui.Image qi = Game.screen.backImage;
		int iw = qi.a();
		int ih = qi.b();
		// Corners are drawn only once the window is at least twice the corner image height, so
		// opposite corners never overlap while it grows.
		if (dialogHeight >= ih << (byte) 1) {
			g.drawImage(qi, 0, dialogHeight + y, 36);
			DrawUtil.drawRegion(g,qi,0,0,iw,ih,5,0,y,20);
			DrawUtil.drawRegion(g,qi,0,0,iw,ih,3,Screen.width+0,y,24);
			DrawUtil.drawRegion(g,qi,0,0,iw,ih,2,Screen.width+0,y+dialogHeight,40);
		}
	}

	private void idle(int key) {
	}


	/** 存档选择页点击：选中条目，再次点击同一条目则确认。 */
	private final void tapChoice(int x, int y) {

		int px=(Screen.width-200)>>1;
		int py= (Screen.height-200>>1)+50;
		int id=-1;

		// The slot list is 200x150 with 50 px rows, as MessageBox.drawAltSlotMenu draws it, giving
		// ids 0..2. The clamp keeps a hit on the bottom edge in row 2.
		if(Game.hitTest(x, y,px,py,200, 150)) {
			
	
			id=(y-py)/50;
			if(id>=3)
				id=2;
		}
		// A tap outside the list falls through to the bottom buttons.
		if(id==-1) {
			
			tapArrows(x,y,true,true);
			
		}else {
			//相同则点击



			if(selectedIndex==id) {
				this.keyPressed(-5);
			}else {
				selectedIndex=id;
			}
		}


	}

	/** 存档选择页：展开动画结束后绘制存档列表与底部按钮。 */
	private final void drawChoiceScreen(javax.microedition.lcdui.Graphics g) {
		drawFrame(g);
		if (dialogHeight < 240) {

			dialogHeight += dialogStep;
			if (dialogHeight >= 240) {
				dialogHeight = 240;
			}
		} else{
			int y=Screen.height-200>>1;
			overlay.drawAltSlotMenu(g, y, selectedIndex, buttonIcon, true);
			drawTextPanel(g,headerText,footerText);

		}

	}

	private void setLayoutByWidth() {

		// Background offsets per screen width. Any other width keeps offsets of 0 and leaves
		// loadingProgress unchanged.
		switch (Screen.width){
			case 427:
				GameCanvas.loadingProgress=1;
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
				GameCanvas.loadingProgress=2;

				break;
			case 533:
				bgTopX = -90;
				bgTopY = -70;
				bgBottomX = -20;
				bgBottomY = -40;
				GameCanvas.loadingProgress=3;

				break;
			case 569:
				bgTopX = -70;
				bgTopY = -50;
				bgBottomX = -20;
				bgBottomY = -40;
				GameCanvas.loadingProgress=4;
				break;
			case 597:
				bgTopX = -90;
				bgTopY = -70;
				bgBottomX = -20;
				bgBottomY = -40;
				GameCanvas.loadingProgress=3;

				break;
			case 640:
				bgTopX = -70;
				bgTopY = -50;
				bgBottomX = 0;
				bgBottomY = -40;
				GameCanvas.loadingProgress=5;
				break;
			case 854:
				bgTopX = -70;
				bgTopY = -50;
				bgBottomX = 0;
				bgBottomY = -40;
				GameCanvas.loadingProgress=6;
				break;
			case 800:
				bgTopX = -70;
				bgTopY = -50;
				bgBottomX = 0;
				bgBottomY = -40;
				GameCanvas.loadingProgress=7;
				break;
			case 960:
				bgTopX = -70;
				bgTopY = -50;
				bgBottomX = 0;
				bgBottomY = -40;
				GameCanvas.loadingProgress=8;
				break;


		}
	}




	/** 链接页按键：-6 打开链接，-7 关闭页面或停止玩家。 */
	private final void handleMenuCommand(int key) {
		switch (key) {


			case -7:
				if (resumable) {
					menuOpen=false;
				}else{

					Game.gameCanvas.running = false;
				}
				break;
			case -6:


					launchUrl();

				break;
		}
	}

	private final void tapButtons(int x, int y) {



		// Fixed 16x16 hit boxes for scroll up (-1) and scroll down (-2). The right bottom button
		// is still checked afterwards.
		if (Game.hitTest(x, y, 222, 65, 16, 16)) {
			this.keyPressed(-1);
		}else if (Game.hitTest(x, y, 222, 218, 16, 16)) {
			this.keyPressed(-2);
		}
		tapArrows(x, y,false,true);
	}

	/** 绘制主菜单背景、标题与左右切换按钮。 */
	private final void drawMain(javax.microedition.lcdui.Graphics g) {

		drawLogo(g);
		g.drawImage(topBackground ,bgBottomX ,bgBottomY ,0);
		g.drawImage(bottomBackground ,bgTopX ,bgTopY ,0);
		int  y=Screen.height-titleImage.b()-10;
		int  x= Screen.width-titleImage.a()>>1;
		g.drawImage(titleImage,x,y,0);
		int curState=state;
		int leftX=x-leftBoxImage.a()-5;
		int lx=x+titleImage.a()+5;
		g.drawImage(leftBoxImage,leftX,y+10,0);
		DrawUtil.drawRegion(g,leftBoxImage,0,0,leftBoxImage.a(),leftBoxImage.b(),2,lx,y+10,0);
		// progressBar is a vertical strip of frames, one per menu state. The source y is barStep *
		// state.
		DrawUtil.drawRegion(g,progressBar,(Screen.width-progressBar.a())>>1,y+12,0,barStep*curState,progressBar.a(),barStep);

	}

	/** 加载主菜单用到的图片与文本。 */
	private void loadResources()  {

		Game.script = null;
		if (Game.map != null) {
			Game.map.dispose();
		}
        Assets bank = Assets.getInstance();
		gameData=new Animation2();
		Registry.getInstance().load((short) 106,gameData);
		gameData.rewind();
		Game.screen = new GameScreen2();
        Game.screen.backImage = bank.loadImage((short) 199);
        titleImage = bank.loadImage((short) 263);
        topBackground = bank.loadImage((short) 265);
        bottomBackground = bank.loadImage((short) 264);
        leftBoxImage = bank.loadImage((short) 210);
        panelFrame = bank.loadImage((short) 51);
		panelWidth = panelFrame.a();
        progressBar = bank.loadImage((short) 218);
        barStep = progressBar.b() / 7;
        arrowIcon = bank.loadImage((short) 268);
        pageIcon = bank.loadImage((short) 215);


		// 0x7f000000 is ARGB black at about half alpha.
		int len = tileTable.length;

		for (int i = 0; i < len; i++) {

			tileTable[i] = 0;
			tileTable[i] = 0x7f000000;

		}
		logoImage = bank.loadImage((short) 213);
        buttonIcon = bank.loadImage((short) 59);
		StringTable stringTable = StringTable.getInstance();
		titleText =  stringTable.get((short) 110);
		headerText = stringTable.get((short) 27);
		footerText =  stringTable.get((short) 28);
		hintText = stringTable.get((short) 53);
		infoText =stringTable.get((short) 194);
		
	}


	/** 第一页说明文本。 */
	private final void drawMenuA(javax.microedition.lcdui.Graphics g) {

		drawPanel(g, infoText);
		drawTextPanel(g,null,footerText);
			
	}


	private void releaseResources() {

        Assets bank = Assets.getInstance();
		gameData.releaseResources();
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
	private final void drawMenuB(javax.microedition.lcdui.Graphics g) {
		drawPanel(g, titleText);
		drawTextPanel(g,null,footerText);


	}

	/** 获取字体与声音管理器，读取存档描述，并按屏幕宽度设置布局。 */
	private void initGame() {

		descriptors = BitmapFont.getInstance();
		soundManager=Engine.getInstance();
		overlay.saveDescs=Game.saveDescs;
		System.out.println("GameContext.saveDescs="+Game.saveDescs.toString());
		setLayoutByWidth();



	}

	/** 链接页：绘制文本与底部按钮。 */
	private final void drawSaved(javax.microedition.lcdui.Graphics g) {
		drawPanel(g,savedText);
		if (resumable) {
			drawTextPanel(g,headerText,footerText);
		} else {
			drawTextPanel(g,headerText,hintText);
		}
	}

	/** 初始化玩家数据并检查是否已有存档。 */
	private void loadProfile() {

		Game.initPlayer();
		resumable = Game.store.hasSave();

	}

	private void updateWhenBusy() {

		if(overlay.isActive()){
			overlay.update();
		}

	}

	private void advanceInit() {

		SplashScreen.splashShowing = false;

		// One step runs per update() call. Steps 0 to 3 do work, and the call with initStep 4 only
		// finishes: it stops init, starts the menu music and pops the screen. Init therefore takes
		// five update ticks.
		switch (initStep) {
			case 0:
				Engine.getInstance().stopAll();
				GameCanvas.loadResources();
				break;
			case 1:
				loadResources();// 加载资源
				break;

            case 2:
                initGame();
                break;
            case 3:
                loadProfile();
                break;
        }

		if (initStep < 4) {
			initStep++;
		} else {

			running = false;
			Engine.getInstance().play("main.mid", true);//playMusic
			GameCanvas.popScreen();

		}
	}

	private void finishSession() {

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
	private final void selectState() {

		switch (state) {
			case 0:
				finishSession();
				break;
			case stateMenu:
				menuOpen=true;
				selectedIndex=0;

				break;

			// Selecting 2 turns music on and shows 3, and selecting 3 does the reverse. This keeps
			// state consistent with musicOn.
			case stateOptions:
				state = 3;
				soundManager.musicOn = true;
				soundManager.setVolume(3);
				soundManager.start();

				break;
			case 3:
				state = stateOptions;
				soundManager.musicOn = false;;
				soundManager.setVolume(0);
				soundManager.pause();

				break;

			case 4:
				menuOpen=true;
				break;

			case 5:
				menuOpen=true;
			break;

			case stateLoad:
				// A missing URL or the literal string "null" deactivates the player instead of
				// opening the link page.
				if(Game.url== null || Game.url.equals("null")){
					Game.gameCanvas.running = false;
				}else {
					state = 10;
					menuOpen = true;
				}
				break;
			case 10:
				state = stateGame;
				menuOpen=true;
				break;
			default:
				break;
		}
	}

	private final void launchUrl() {

		try {

			if (resumable) {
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
		GameCanvas.pushScreen(splashScreen);
		running=true;
	}
	@Override
	public void onEnd() {

	}
	@Override
	public void onStart() {

		// Only a confirmed slot load (counter 6, set in menuCommand) replaces this screen with a
		// fresh GameScreen2 started at that slot.
		if(overlay.counter==6){

			releaseResources();
			GameCanvas.popScreen();

			GameScreen2 screen = new GameScreen2();
			Engine.getInstance().stopAll();
			Engine.getInstance().reset();
			screen.exitCode=selectedIndex;
			screen.gameState=3;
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
				handleKey(keyCode);
			} else {


				// States 2 and 3 are the two faces of the music toggle, and only one is reachable.
				// With music off, navigation lands on 2. With music on, it lands on 3.
				switch (keyCode) {
					case 52:
					case -3:
						if (state==3) state--;
						if (state==4&&!soundManager.musicOn) state--;
						state--;
						// Arrow navigation wraps over 0..6. State 10 is reached only through
						// selectState.
						if (state < 0) {
							state = 6;
						}
						prevPressed = true;
						redraw = true;
						keychange = true;

						break;
					case -4:
					case 54:
						if (state==2) state++;
						if (state==1&&soundManager.musicOn) state++;
						state++;
						if (state >= 7) {
							state =0;
						}
						nextPressed = true;
						redraw = true;
						keychange = false;
						break;
					case -5:
					case 53:

						dialogHeight = 10;
						selectState();
						break;


				}
			}
		}
	}

	@Override
	public void pointerPressed(int x, int y) {

		if(menuOpen){
			tapGame(x,y);
		}else{

			// With versionTag "21" the HUD is neither painted nor given pointer input.
			if(!Game.majorVersion.equals("21"))
				Game.payPanel.onPointer(x, y);


			int w=titleImage.a();
			int h=progressBar.b();
			int x1 = Screen.width - w>>1;
			int y1 = Screen.height-titleImage.b()-10;
			// All three hit boxes share the title row and use the progress bar height as their
			// height.
			if(Game.hitTest(x,y,x1,y1,w,h)){//确定
				keyPressed(-5);

			}else if(Game.hitTest(x,y,x1-leftBoxImage.a()-5,y1,leftBoxImage.a(),h)){//上一项
				keyPressed(-3);
			}else if(Game.hitTest(x,y,x1+w+5,y1,leftBoxImage.a(),h)){//下一项
				keyPressed(-4);

			}

		}

	}

	@Override
	public void paint(javax.microedition.lcdui.Graphics g) {
		drawMain(g);
		if(!Game.majorVersion.equals("21"))
			Game.payPanel.paint(g);
		if(menuOpen){
			drawCurrentState(g);
		}
		if (overlay.isActive()) overlay.draw(g);

	}

	@Override
	public boolean pointerDragged(int startX, int startY, int endX, int endY) {

		// While the overlay is active, drags are swallowed and reported as unhandled.
		if(overlay.isActive()){
		}else if(menuOpen){
			return dragBox(startX ,startY ,endX ,endY);
		}


		return false;
	}

	@Override
	public void update() {
		//轮询式状态机
		if (running) {
			advanceInit();
		} else {
			updateWhenBusy();
		}

	}

}
