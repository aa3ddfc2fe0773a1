package com.game.ui;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen2 extends Screen implements MissionListener, Runnable {

    /**
     * Static, so the lock is shared by every GameScreen2 instance.
     */
    static boolean treasureLocked;

    public Sprite menuPanel;
    public boolean flushPending;
    boolean busy;
    int phase;
    boolean flagL;
    public long elapsedTime;
    boolean finished;
    Image backBuffer;
    Image iconSkill;
    Image backImage;
    char[] hintChars;
    char[] titleChars;
    int[] charPositions;
    short lastKey;
    boolean active;
    int moveStartY;
    int blinkTimer;
    Image cursorImage;
    boolean[] cellFlags;
    short pathEnd;
    int moveTargetX;
    int pathIndexB;
    int pathStepA;
    int cursor;
    ScriptPlayer canvas;
    boolean blinking;
    boolean inputLocked;
    boolean paused;
    int animFrame2;
    boolean flagBN;
    int movieState;
    int movieBarHeight;
    Monster itemList;
    public Sprite gameMenu2;
    public boolean dialogOpen2;
    boolean hasText;
    char[] pendingText;
    Image iconSheet;
    boolean menuOpen;
    boolean hasCaption;
    boolean confirming;
    int confirmCode;
    boolean popupVisible;
    boolean doneFlag;
    int equipDelta;
    MenuEntry currentItem;
    boolean scrollReady;
    int scrollMinX;
    int scrollStepX;
    boolean scrollReadyY;
    int scrollMinY;
    int scrollStepY;
    boolean actionLocked;
    int animStep;
    int animOffset;
    int animTarget;
    char[] treasureText;
    boolean pauseFlag;
    boolean bossPending;
    ScriptPlayer confirmMenu;
    boolean exiting;
    boolean finished3;
    boolean flagFd;
    int equipIndex;
    boolean bagLocked;
    boolean bagShown;
    int bagIndex;
    boolean flagFi;
    int taskIndex;
    int viewX;
    int drawMode;
    int exitCode;
    boolean battleRunning;
    int viewY;
    Item[] itemList2;
    boolean drawn;
    boolean confirmPending;
    boolean inMenu;
    int listSize;
    int listIndex2;
    char[] dialogText;
    private int queueCount;
    private Image btnSprite;
    private Image btnSpriteDefault;
    private Image fireIcon;
    private Image fireGlow;
    private Image buttonSheet;
    private boolean flagJm;
    private boolean arrowsActive;
    int[] itemCounts;
    char[] itemDetail;
    char[] descChars2;
    char[] extraText;
    boolean confirmed;
    Sprite cursor2;
    Sprite burst;
    int[] fxPoints;
    int[] alphaBuffer;
    boolean alphaOverlay;
    Sprite effectC;
    int[] eventQueue;
    int anchorY;
    int gameState;
    boolean hasPartner;
    int timerA;
    int animFrame;
    int timerC;
    boolean busy2;
    int touchWidth;
    int bonusA;
    final int panelMargin;
    private int arrowIndex;
    private int[] flags;
    int listX;
    int listY;
    int listWidth;
    int listRows;
    final short[] equipIdsB;
    final short[] gridIdsD;
    boolean flagGo;
    int menuState;
    int focusRow;
    int focusCol;
    final int scrollLimit;
    int focusIndex;
    boolean dirty;
    int pressDepth;
    Display2 gameData;
    Sprite battleView;
    GameState gameState2;
    Registry assetLoader;
    MessageBox messageBox;
    GameMenu choiceMenu;
    char[] labelChars;
    Hashtable countTable;

    /**
     * 绘制触屏方向键和确定按钮
     */
    public void drawMenuIcons(Graphics graphics) {
        // pressDepth moves one step per frame toward 3 while dirty and back toward 0 otherwise, so
        // showing or hiding the controls takes three frames.
        if (!dirty && pressDepth > 0) {
            pressDepth--;
        } else if (dirty && pressDepth < 3) {
            pressDepth++;
        }
        if (pressDepth != 0) {
            int offset;
            // Only at depth 1 are the controls pushed 45px outward, the pad to the left and the
            // fire button to the right. Depths 2 and 3 draw them in their final place, and depth 0
            // draws nothing.
            if (pressDepth == 1) {
                offset = 45;
            } else {
                offset = 0;
            }
            int centerX = 90 - offset;
            int baseY = screenHeight - 72;
            Image sprite;
            if (focusIndex == 11) {
                sprite = this.btnSprite;
            } else {
                sprite = btnSpriteDefault;
            }
            // One arrow image serves all four directions. This one is drawn untransformed above
            // the centre, and the others reuse it with transforms 3, 5 and 6 below, right and
            // left. Each arrow switches to btnSprite while its focusIndex is set (11 up, 13 down,
            // 12 right, 10 left).
            graphics.drawImage(sprite, centerX - (sprite.getWidth() >> 1),
                    baseY - 42, 36);
            Image sprite1;
            if (focusIndex == 13) {
                sprite1 = this.btnSprite;
            } else {
                sprite1 = btnSpriteDefault;
            }
            DrawUtil.drawRegion(graphics, sprite1,
                    0, 0, sprite1.getWidth(), sprite1.getHeight(),
                    3, centerX - (sprite1.getWidth() >> 1), baseY + 42, 0);
            Image sprite2;
            if (focusIndex == 12) {
                sprite2 = this.btnSprite;
            } else {
                sprite2 = btnSpriteDefault;
            }
            DrawUtil.drawRegion(
                    graphics, sprite2, 0, 0,
                    sprite2.getWidth(), sprite2.getHeight(),
                    5, centerX + 42, baseY - (sprite2.getWidth() >> 1), 0);
            Image sprite3;
            if (focusIndex == 10) {
                sprite3 = this.btnSprite;
            } else {
                sprite3 = btnSpriteDefault;
            }
            DrawUtil.drawRegion(
                    graphics, sprite3, 0, 0,
                    sprite3.getWidth(), sprite3.getHeight(),
                    6, centerX - 42, baseY - (sprite3.getWidth() >> 1), 24);
            int fireX = screenWidth - 75 + offset;
            int fireY = screenHeight - 55;
            graphics.drawImage(fireIcon, fireX, fireY, 3);
            // fireGlow holds two frames side by side: the right half is shown while the fire
            // button has focus (14), the left half otherwise. Shifting by a quarter of the full
            // width centres the half-width frame on fireX.
            if (focusIndex == 14) {
                DrawUtil.drawClipped(
                        graphics, fireGlow,
                        fireX - (fireGlow.getWidth() >> 2),
                        fireY - (fireGlow.getHeight() >> 1),
                        fireGlow.getWidth() >> 1, 0,
                        fireGlow.getWidth() >> 1, fireGlow.getHeight());
            } else {
                DrawUtil.drawClipped(
                        graphics, fireGlow,
                        fireX - (fireGlow.getWidth() >> 2),
                        fireY - (fireGlow.getHeight() >> 1),
                        0, 0,
                        fireGlow.getWidth() >> 1, fireGlow.getHeight());
            }
        }
    }

    public final void useTreasure(short itemId) {
        if (!treasureLocked && Game.hero.getTreasure(itemId) != null) {
            messageBox.callback = null;
            focusCol = 2;
            if (itemId != 16) {
                animOffset = 46;
                int length = equipIdsB.length;
                // Row 0 is kept for item 16, so a match at index i selects row i + 1, and
                // animOffset grows by 30 per row passed. A match at index 2 gives focusRow 3 and
                // animOffset 106. With no match, focusRow keeps its old value and animOffset ends
                // at 46 + 30 * length.
                for (int index = 0; index < length; index++) {
                    if (equipIdsB[index] == itemId) {
                        index++;
                        focusRow = index;
                        break;
                    }
                    animOffset += 30;
                }
            } else {
                focusRow = 0;
                animOffset = 0;
            }
            resetDialog();
            battleRunning = true;
            menuState = 1;
            refreshItemList();
            flagGo = true;
            actionLocked = true;
            animStep = 0;
            animTarget = 0;
            // Each size pairs with the colour at the same index; the colours alternate white
            // (0xFFFFFF) and red (0xFF0000).
            int[] sizes = {10, 4, 15, 4, 5};
            messageBox.showColoredText(
                    treasureText, sizes,
                    new int[]{
                            16777215, 16711680, 16777215,
                            16711680, 16777215
                    });
        }
    }

    @Override
    public void onEnd() {
        switch (messageBox.counter) {
            // Case 115 has no break and falls through into case 7, so it fires callback (0, 0) and
            // then (400, 0).
            case 115:
                if (canvas != null) {
                    canvas.onCallback(0, 0, null);
                }
            case 7:
                if (canvas != null) {
                    canvas.onCallback(400, 0, null);
                }
                break;
            case 8:
                if (canvas != null) {
                    canvas.onCallback(400, 1, null);
                }
                break;
            case 12:
                if (canvas != null) {
                    canvas.onCallback(400, 0, null);
                }
                break;
            case 20:
                Game.scene.player.onCallback(0, 0, null);
                break;
            case 109:
                Game.screen.showText("一代英杰|魂飞九天|英容犹在|韬韬不归！|杨小风战死于修仙界的这场异变之中！|正可谓：天地英雄！|生于大地，死后融于无垠苍穹！");
                break;
            case 110:
                if (canvas != null) {
                    canvas.onCallback(400, 0, null);
                }
                break;
        }
    }

    public void onKeyPressed2(int key) {
        // While a confirmation is pending, every key except confirmCode is ignored. Otherwise keys
        // reach the hero and gameData unless the screen is finished, or blinking outside battle.
        if (confirming) {
            if (key == confirmCode) {
                confirming = false;
                canvas.onCallback(0, 0, null);
            }
        } else if (!finished && (!blinking || battleRunning)) {
            if (Game.hero != null) {
                Game.hero.handleKey(key);
            }
            gameData.onKey(key);
        }
    }

    public void centerView(int x, int y) {
        // Centres a touchWidth x bonusA view on (x, y) and clamps it to the map. The far-edge
        // clamp applies only when the map is at least as large as the view. With touchWidth 240, x
        // 100 gives -20, which is clamped to 0.
        animFrame2 = x - (touchWidth >> 1);
        moveStartY = y - (bonusA >> 1);
        if (animFrame2 < 0) {
            animFrame2 = 0;
        } else if (Game.map.mapPixelWidth - touchWidth <= animFrame2 &&
                Game.map.mapPixelWidth >= touchWidth) {
            animFrame2 = Game.map.mapPixelWidth - touchWidth;
        }
        if (moveStartY < 0) {
            moveStartY = 0;
        } else if (Game.map.mapPixelHeight - bonusA <= moveStartY &&
                Game.map.mapPixelHeight >= bonusA) {
            moveStartY = Game.map.mapPixelHeight - bonusA;
        }
    }

    /**
     * 获得当前项已记录的次数
     *
     */
    public int getItemCount() {
        int count;
        if (currentItem == null) {
            count = 0;
        } else {
            // A key with no entry counts as 0, and a null currentItem also reads 0.
            Integer value = (Integer) countTable.get(currentItem.key);
            count = value == null ? 0 : value.intValue();
        }
        return count;
    }

    /**
     * 打开物品栏并选中放入的物品
     *
     */
    public final void addToBag(int item) {
        if (!bagLocked) {
            bagShown = true;
            battleRunning = true;
            menuState = 1;
            flagGo = true;
            // The list is refreshed before the search so the new item can be found. If it is
            // absent, the selection stays on row 0.
            refreshItemList();
            focusCol = 4;
            focusRow = 0;
            int length = itemList2.length;
            for (int index = 0; index < length; index++) {
                if (item == itemList2[index].getTemplateId()) {
                    focusRow = index;
                    break;
                }
            }
            resetDialog();
            bagIndex = 0;
            messageBox.callback = null;
            messageBox.offsetY = 40;
            messageBox.showMessage("物品已放入物品栏");
            return;
        }
    }

    /**
     * 第一次点击为选中后第二次为确认
     *
     */
    public final void hitTestRow(int x, int y) {
        int row;
        if (Game.inRect(x, y,
                listX, listY,
                listWidth, listRows * 21)) {
            // Rows are 21px tall. A y on the bottom edge would give row listRows, so it is clamped
            // to the last row. With listY 100, y 150 gives row 2.
            row = (y - listY) / 21;
            if (row >= listRows - 1) {
                row = listRows - 1;
            }
        } else {
            row = -1;
        }
        if (row != -1) {
            // Tapping the row already selected sends key -5, which onNavKey maps to applyAction;
            // tapping any other row only moves the selection.
            if (row == listIndex2) {
                onKeyPressed(-5);
            } else {
                listIndex2 = row;
            }
        }
    }

    public void incrementCount() {
        if (currentItem != null) {
            Integer count = (Integer) countTable.get(currentItem.key);
            // The first increment stores 1. Nothing happens without a current item.
            int value = count != null ? count.intValue() : 0;
            Integer next = new Integer(++value);
            countTable.put(currentItem.key, next);
        }
    }

    public final void equipTreasure(int id) {
        if (!finished3) {
            flagFd = true;
            battleRunning = true;
            menuState = 1;
            flagGo = true;
            focusCol = 3;
            if (id != 126) {
                equipDelta = 45;
                int length = gridIdsD.length;
                // Same layout as the treasure list, with row 0 kept for id 126. A match at index 1
                // gives focusRow 2 and equipDelta 77. With no match, focusRow is left unchanged.
                for (int index = 0; index < length; index++) {
                    if (gridIdsD[index] == id) {
                        index++;
                        focusRow = index;
                        break;
                    }
                    equipDelta += 32;
                }
            } else {
                focusRow = 0;
                equipDelta = 15;
            }
            refreshItemList();
            resetDialog();
            equipIndex = 0;
            messageBox.callback = null;
            messageBox.showMessage("法宝已装备");
        }
    }

    public final void setScrollRangeX(int minX, int maxX) {
        scrollReady = true;
        scrollMinX = minX;
        // The range is split into 20 steps of at least 1px each. A span of 400 gives 20, and a
        // span of 30 gives 1. A reversed range also yields 1.
        scrollStepX = (maxX - minX) / 20;
        if (scrollStepX < 1) {
            scrollStepX = 1;
        }
    }

    /**
     * 将光标放在固定位置 (270, 20)
     *
     */
    public void resetCursor() {
        popupVisible = true;
        cursor2.rewind();
        cursor2.posX = 270;
        cursor2.posY = 20;
    }

    public final void onNavKey(int key) {
        switch (key) {
            // 50, 53 and 56 are the keypad digits 2, 5 and 8 (the MIDP KEY_NUM values), paired
            // here with -1, -5/-6 and -2. The selection stays within 0..listSize-1.
            case -7:
                inMenu = false;
                dialogText = null;
                break;
            case -6:
            case -5:
            case 53:
                applyAction();
                break;
            case -2:
            case 56:
                if (listIndex2 < listSize - 1) {
                    listIndex2++;
                }
                break;
            case -1:
            case 50:
                if (listIndex2 > 0) {
                    listIndex2--;
                }
                break;
        }
    }

    public final void setScrollRangeY(int minY, int maxY) {
        scrollReadyY = true;
        scrollMinY = minY;
        // Same 20-step rule as the X range.
        scrollStepY = (maxY - minY) / 20;
        if (scrollStepY < 1) {
            scrollStepY = 1;
        }
    }

    public void markDone() {
        doneFlag = true;
        cursor2.rewind();
    }

    public final void onSoftKey(int key) {
        switch (key) {
            case -7:
                drawMode = 0;
                break;
            case -6:
            // 54 and 52 are keypad 6 and 4, paired with -6/-4 and -3.
            case -4:
            case 54:
                Engine.getInstance().next();
                break;
            case -3:
            case 52:
                Engine.getInstance().previous();
                break;
        }
    }

    public void handleTouch(int x, int y) {
        // Touches count only once the pad has fully slid in (pressDepth 3). The hit boxes match
        // where the controls are drawn at offset 0.
        if (dirty && pressDepth >= 3) {
            int size = fireIcon.getWidth() + 10;
            if (Game.inRect(x, y,
                    screenWidth - 75 - (size >> 1),
                    screenHeight - 55 - (size >> 1),
                    size, size)) {
                gameData.clear();
                logEvent(-5, 0);
                focusIndex = 14;
            }
            int top = screenHeight - 72 - 80;
            if (Game.inRect(x, y, 10, top, 160, 160)) {
                // The 160x160 pad square is split by its two diagonals into four triangles around
                // its centre (90, screenHeight - 72): top gives -1, right gives -4, left gives -3
                // and bottom gives -2. Together the branches cover every point in the square.
                if (x - 10 >= y - top && 170 - x >= y - top) {
                    gameData.clear();
                    logEvent(-1, 0);
                    focusIndex = 11;
                } else if (x - 10 >= y - top) {
                    gameData.clear();
                    logEvent(-4, 0);
                    focusIndex = 12;
                } else if (x - 10 < y - top && 170 - x >= y - top) {
                    gameData.clear();
                    logEvent(-3, 0);
                    focusIndex = 10;
                } else if (x - 10 <= y - top && 170 - x <= y - top) {
                    gameData.clear();
                    logEvent(-2, 0);
                    focusIndex = 13;
                }
            }
        }
    }

    public void updateMenus() {
        int size = gameState2.monsterList.size();
        // Monsters are indexed by the size of monsterList, so the array must hold at least that
        // many entries. Fixed monsters keep their state.
        for (int index = 0; index < size; index++) {
            Monster monster = gameState2.monsters[index];
            if (!monster.fixed) {
                monster.setSolid(false);
                monster.setShadowed(false);
                monster.setBlocking(false);
                if (monster.hurtScript != null) {
                    monster.hurtScript.stop();
                    monster.hurtScript.reset();
                }
            }
        }
    }

    /**
     * 处理图标点击映射
     *
     */
    public void handleIconTouch(int x, int y) {
        if (!inputLocked && !Game.hero.inputLocked) {
            int halfW = (screenWidth >> 1) - 50;
            int labelY = screenHeight - iconSheet.getHeight() - 10;
            // Four square buttons, each buttonSheet.getHeight() wide, are mapped to keypad digits
            // 9, 3, 1 and 7; code + 48 is the ASCII digit, which matches the MIDP KEY_NUM value.
            // The loop does not stop at the first hit, so overlapping boxes all fire.
            int[] xs = {screenWidth - 218, screenWidth - 85, 25, halfW};
            int[] ys = {screenHeight - 60, screenHeight - 182, 30, labelY};
            int[] codes = {9, 3, 1, 7};
            int size = buttonSheet.getHeight();
            for (int i = 0; i < xs.length; i++) {
                if (Game.inRect(x, y, xs[i], ys[i], size, size)) {
                    Game.screen.keyEvent(codes[i] + 48, 0);
                    focusIndex = codes[i] + 0;
                }
            }
        }
    }

    /**
     * 重置游戏状态
     *
     */
    public void resetGame() {
        viewX = 0;
        viewY = 0;
        handleSceneAction(0);
        exiting = false;
        dialogOpen2 = false;
        clearTextBuffer();
        // Nothing is torn down without a hero or while in state 1, the state returnToMenu sets.
        // The view position and text buffer are reset either way.
        if (Game.hero != null && gameState != 1) {
            flags = new int[20];
            queueCount = 0;
            GameState.locked = false;
            Game.hero.focusTarget = null;
            gameData.clear();
            gameData.reset();
            Game.hero.state = 2;
            Game.hero.resetState();
            elapsedTime = 0L;
            int[] ids = {71, 72, 73, 74, 75};
            for (int i = 0; i < ids.length; i++) {
                assetLoader.unload(ids[i]);
            }
            assetLoader.unload(42);
            assetLoader.unload(52);
            if (Game.map != null) {
                Game.map.reset();
            }
            Game.frontLayer.clear();
            Game.middleLayer.clear();
            Game.backLayer.clear();
            Game.frontLayer.reset();
            Game.middleLayer.reset();
            Game.backLayer.reset();
            EventQueue.reset();
            Game.hero.pendingAction = null;
            itemList = null;
            Game.hero.selected = null;
            gameState2.clearMonsters();
            gameState2.clearNpcs();
            gameState2.clearItems();
            gameState2.clearEffects();
            gameState2.reset();
            ActorScript.resetWatched();
            focusIndex = -1;
            pressDepth = 0;
        }
    }

    public boolean handleTouchButton(int x, int y) {
        boolean result;
        if (dirty && pressDepth >= 3) {
            int size = fireIcon.getWidth() + 10;
            if (Game.inRect(x, y,
                    screenWidth - 75 - (size >> 1),
                    screenHeight - 55 - (size >> 1), size, size)) {
                gameData.clear();
                logEvent(-5, 1);
                result = true;
            } else {
                int top = screenHeight - 72 - 80;
                if (!Game.inRect(x, y, 10, top, 160, 160)) {
                    result = false;
                } else {
                    // Same triangle split as handleTouch, so any touch inside the pad square
                    // returns true.
                    if (x - 10 >= y - top && 170 - x >= y - top) {
                        gameData.clear();
                        logEvent(-1, 1);
                    } else if (x - 10 >= y - top) {
                        gameData.clear();
                        logEvent(-4, 1);
                    } else if (x - 10 < y - top && 170 - x >= y - top) {
                        gameData.clear();
                        logEvent(-3, 1);
                    } else if (x - 10 <= y - top && 170 - x <= y - top) {
                        gameData.clear();
                        logEvent(-2, 1);
                    }
                    result = true;
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    public void sleepBriefly() {
        // An interrupt ends the 50ms sleep early and is ignored.
        try {
            Thread.sleep(50L);
        } catch (Exception ex) {
        }
    }

    public void pauseOnce() {
        // Only the first call restarts arrowIndex; later calls do nothing until arrowsActive is
        // cleared.
        if (!arrowsActive) {
            arrowsActive = true;
            arrowIndex = 0;
        }
    }

    /**
     * 角色动画
     *
     */
    public void animate() {
        Rect bounds = new Rect();
        timerC = 10;
        moveTargetX = 0;
        pathIndexB = 0;
        pathStepA = 0;
        cursor = 0;
        // A non-positive lastKey skips loading the sprite; both paths still end with busy2 and
        // finished set.
        if (lastKey <= 0) {
            busy2 = true;
            finished = true;
        } else {
            assetLoader.loadSprite(lastKey, battleView);
            battleView.sequence = pathEnd;
            battleView.reset();
            timerA = 30;
            battleView.renderBase(bounds);
            animFrame = bounds.getBottom() - 50;
            // Without a partner, timerA starts at screenWidth instead of 30.
            if (!hasPartner) {
                timerA = screenWidth;
            }
            busy2 = true;
            finished = true;
        }
    }

    public void syncCamera() {
        viewX = animFrame2;
        viewY = moveStartY;
        // A map view coordinate of 0 means no override, so the map cannot pin the view at 0
        // through this path.
        if (Game.map.viewX != 0) {
            viewX = Game.map.viewX;
        }
        if (Game.map.viewY != 0) {
            viewY = Game.map.viewY;
        }
    }

    public void markRefresh() {
        flushPending = true;
        if (menuPanel != null) {
            menuPanel.reset();
        }
    }

    public void clearTextBuffer() {
        hasText = false;
        pendingText = null;
    }

    public void resetTimers() {
        flagBN = true;
        movieState = 0;
        movieBarHeight = 0;
    }

    @Override
    public void run() {
        while (busy) {
            Snapshot.pending = false;
            // States 1 and 3 reload and rerun the script on every pass while busy stays true and
            // the state is unchanged. State 4 returns at once and skips the exitCode reset, which
            // runs only when busy goes false. Any other state loops again without doing work.
            switch (gameState) {
                case 1:
                    loadMenuResources();
                    Game.runScript("finalscript", 0);
                    continue;
                case 3:
                    loadStartResources();
                    Game.runScript("finalscript", 0);
                    continue;
                case 4:
                    finishLoading();
                    break;
                default:
                    continue;
            }
            return;
        }
        exitCode = 0;
    }

    public void reset() {
        movieState = 2;
    }

    /**
     * 每帧更新
     *
     */
    public void updateFrame() {
        processEvents();
        if (flagJm) {
            // majorVersion records which branch handled the frame, from "1" to "8".
            handleGameOver();
            GameCanvas.majorVersion = "1";
        } else {
            if (!battleRunning) {
                // lastFrameCount advances only on frames outside battle.
                GameCanvas.lastFrameCount++;
            }
            updateSprites();
            if (finished) {
                Game.middleLayer.update();
                Game.frontLayer.update();
                Game.backLayer.update();
                gameState2.animate();
                updateInput();
                GameCanvas.majorVersion = "2";
            } else if (paused) {
                stepTowardTarget();
                Game.middleLayer.update();
                Game.frontLayer.update();
                Game.backLayer.update();
                gameState2.animate();
                GameCanvas.majorVersion = "3";
            } else {
                gameMenu2.step();
                if (battleRunning) {
                    if (messageBox.isActive()) {
                        messageBox.update();
                        GameCanvas.majorVersion = "4";
                    } else {
                        dispatchState();
                        GameCanvas.majorVersion = "5";
                    }
                } else {
                    if (pauseFlag) {
                        showFaBaoTeaching();
                        GameCanvas.majorVersion = "6";
                    }
                    if (bossPending) {
                        checkMagicTeaching();
                    }
                    if (messageBox.isActive()) {
                        Game.middleLayer.update();
                        Game.frontLayer.update();
                        Game.backLayer.update();
                        messageBox.update();
                        GameCanvas.majorVersion = "7";
                    } else if (!choiceMenu.isBusy()) {
                        if (confirmPending) {
                            GameCanvas.majorVersion = "8";
                        } else {
                            if (!busy) {
                                handleSceneLoad();
                            }
                            releaseResources();
                            recordTime();
                            expireSlots();
                            clampToTarget();
                            gameState2.update();
                            updateTimer();
                        }
                    }
                }
            }
        }
    }

    public final void openStartScreen() {
        MissionManager.getInstance().resetAll();
        Engine.getInstance().reset();
        Snapshot snapshot = new Snapshot();
        snapshot.capture();
        GameCanvas.apply(snapshot);
        gameState = 3;
        phase = 0;
        applyPhase();
    }

    public void returnToMenu() {
        saveSnapshot();
        confirmMenu = null;
        Game.nextScreen = null;
        gameState = 1;
        phase = 0;
        flagL = true;
        applyPhase();
    }

    public Snapshot saveSnapshot() {
        flagL = true;
        Snapshot snapshot = new Snapshot();
        snapshot.capture();
        GameCanvas.apply(snapshot);
        return snapshot;
    }

    public void enterShop() {
        gameState = 2;
        flagL = false;
        GameCanvas.startGame();
    }

    public void centerCamera() {
        if (!menuOpen && !hasCaption) {
            TileMap map = Game.map;
            if (map != null) {
                Hero hero = Game.hero;
                if (hero != null) {
                    int heroX = hero.posX;
                    int heroY = hero.posY;
                    if (hero.hasFocusTarget()) {
                        heroX = hero.focusTarget.posX;
                        heroY = hero.focusTarget.posY;
                    }
                    int dx = heroX - viewX;
                    int dy = heroY - viewY;
                    // The followed point (the focus target if there is one, else the hero) is kept
                    // at least 100px from the left and right screen edges, getPanelHeight() from
                    // the top and getPanelOffset() from the bottom. The view is clamped to the
                    // map.
                    if (dx < 100) {
                        viewX -= 100 - dx;
                        if (viewX < 0) {
                            viewX = 0;
                        }
                    }
                    if (dy < getPanelHeight()) {
                        viewY -= getPanelHeight() - dy;
                        if (viewY < 0) {
                            viewY = 0;
                        }
                    }
                    int screenDx = screenWidth - dx;
                    int screenDy = screenHeight - dy;
                    if (screenDx < 100) {
                        viewX = 100 - screenDx + viewX;
                        int maxX = map.mapPixelWidth - screenWidth;
                        if (viewX > maxX) {
                            viewX = maxX;
                        }
                    }
                    if (screenDy < getPanelOffset()) {
                        int savedY = viewY;
                        viewY = getPanelOffset() - screenDy + savedY;
                        int maxY = map.mapPixelHeight - (screenHeight + 0);
                        if (viewY > maxY) {
                            viewY = maxY;
                        }
                    }
                    int maxX = map.mapPixelWidth - screenWidth;
                    int maxY = map.mapPixelHeight - (screenHeight + 0);
                    // When the map is smaller than the screen on an axis, that axis is centred
                    // with a negative view offset, overriding the clamps above. A map 200 wide on
                    // a 240 screen gives maxX -40 and viewX -20.
                    if (maxX < 0 || maxY < 0) {
                        if (maxX < 0) {
                            viewX = -(-maxX >> 1);
                        }
                        if (maxY < 0) {
                            viewY = -(-maxY >> 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * 显示任务列表
     *
     */
    public final void showTaskList() {
        flagFi = true;
        taskIndex = 0;
        battleRunning = true;
        // The task list uses menuState 4, while the item, treasure and equip views use 1.
        menuState = 4;
        flagGo = true;
        messageBox.callback = null;
        leaveState();
        centerMapView();
        messageBox.showMessage("任务列表里选择任务，触摸确定键即可查看任务描述");
    }
}
