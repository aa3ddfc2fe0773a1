package com.game.ui;

/**
 * 游戏主界面：地图、状态栏、存档栏位及各页面的绘制与按键处理。
 */
public class GameScreen2 extends ScreenSize implements MissionListener,
        Runnable {
    boolean active;
    int cursor;
    int itemCount;
    int comboCount;
    boolean blinkOn;
    boolean lampOn;
    public long elapsedTime;
    TextLayout board;
    int cursorPos;
    boolean dialogOpen;
    javax.microedition.lcdui.Image backBuffer;
    char[] descChars;
    int[] charPositions;
    short lastKey;
    boolean drawn;
    int anchorY;
    javax.microedition.lcdui.Image bgImage;
    byte[] moveData;
    short pathEnd;
    int animFrame;
    ScriptPlayer canvas;
    boolean blinking;
    boolean inputLocked;
    int pageIndex;
    boolean skillSlotHidden;
    boolean finished;
    Animation2 hintSprite;
    Animation2 battleMenu;
    Animation2 buttonAltSprite;
    boolean rotatePending;
    javax.microedition.lcdui.Image iconSheet;
    boolean popupVisible;
    boolean doneFlag;
    boolean drawSkill;
    int cellWidth;
    int cellHeight;
    short[] cellStart;
    short[] cellEnd;
    byte[] cellType;
    char[] leftLabel;
    char[] rightLabel;
    javax.microedition.lcdui.Image leftButton;
    javax.microedition.lcdui.Image rightButton;
    int activeId;
    int scrollX;
    int scrollY;
    boolean repaintNeeded;
    boolean hintShown;
    int frameIndex;
    int frameTick;
    short[] itemIds;
    char[][] itemNames;
    short[] itemX;
    short[] itemY;
    boolean bossPending;
    int equipStep;
    ScriptPlayer confirmMenu;
    javax.microedition.lcdui.Image starImage;
    javax.microedition.lcdui.Image heartImage;
    javax.microedition.lcdui.Image gemImage;
    javax.microedition.lcdui.Image shieldImage;
    javax.microedition.lcdui.Image barImage2;
    javax.microedition.lcdui.Image frameBox;
    int drawMode;
    int exitCode;
    boolean inputLocked2;
    int messageOffset;
    int messageHeight;
    boolean battleRunning;
    boolean executing;
    boolean confirmPending;
    boolean cancelPending;
    boolean confirming2;
    int pageRow;
    int pageCol;
    char[] hoverName;
    char[] hoverDesc;
    private boolean hasSaveMenu;
    private javax.microedition.lcdui.Image buttonSheet;
    private javax.microedition.lcdui.Image cancelIcon;
    private javax.microedition.lcdui.Image iconRing;
    char[] hintChars;
    Animation2 cursor2;
    int[] alphaBuffer;
    boolean alphaOverlay;
    int listTop;
    int[] buttonOrder;
    int fadeStep;
    boolean flagGo;
    int menuState;
    int[] listItems;
    int listIndex;
    final int maxItems;
    int focusIndex;
    int panelX;
    Display2 gameData;
    TextRenderer textRenderer;
    GameState gameState2;
    StringTable stringTable;
    MessageBox messageBox;
    GameMenu choiceMenu;

    /**
     * 在裁剪区域内分四块绘制半透明遮罩。
     */
    private void drawBorderGrid(javax.microedition.lcdui.Graphics g) {
        if (alphaOverlay) {
            // The band starts frameBox.b()+42 from the top and leaves the same margin at the
            // bottom, because + binds tighter than <<. A margin of 60 gives a height of
            // screenHeight-120.
            g.d(0, frameBox.b() + 42, screenWidth,
                    screenHeight - (frameBox.b() + 42 << 1));
            int halfScreenX = screenWidth >> 1;
            int halfScreenY = screenHeight >> 1;
            // alphaBuffer is drawn as four half-width, half-height tiles with scan length
            // halfScreenX, so it must hold halfScreenX*halfScreenY ints. With an odd width or
            // height, the last column or row is not covered.
            DrawUtil.drawRgb(g, alphaBuffer, 0, halfScreenX, 0, 0, halfScreenX,
                    halfScreenY, true);
            DrawUtil.drawRgb(g, alphaBuffer, 0, halfScreenX, 0, halfScreenY,
                    halfScreenX, halfScreenY, true);
            DrawUtil.drawRgb(g, alphaBuffer, 0, halfScreenX, halfScreenX, 0,
                    halfScreenX, halfScreenY, true);
            DrawUtil.drawRgb(g, alphaBuffer, 0, halfScreenX, halfScreenX, halfScreenY,
                    halfScreenX, halfScreenY, true);
            g.d(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * 处理页面切换按键。
     */
    private final void handleGameKey(int key) {
        switch (key) {
            case -7:
                battleRunning = false;
                break;
            case -6:
            case -5:
            case -2:
            // 50, 52, 53, 54 and 56 are the character codes of the digit keys '2', '4', '5', '6'
            // and '8'.
            case 53:
            case 56:
                centerMapView();
                break;
            case -4:
            case 54:
                // menuState cycles 0..6 and wraps, so 6 goes to 0 and 0 goes back to 6. Pages 7
                // and 8 are reached only through handleDialogKey2.
                if ((++menuState) > 6)
                    menuState = 0;
                leaveState();
                break;
            case -3:
            case 52:
                if ((--menuState) < 0)
                    menuState = 6;
                leaveState();
                break;
            default:
                break;
        }
    }

    /**
     * 绘制地图节点及其连线、当前位置标记与底部图例。
     */
    private final void drawBoard(javax.microedition.lcdui.Graphics g) {
        g.d(0, 50, screenWidth, screenHeight - 50 - 65);
        int bgColor = 6900314;
        g.a(bgColor);
        int cellCount = cellStart.length;
        for (int i = 0; i < cellCount; i++) {
            // cellStart and cellEnd hold node indices into itemX and itemY, and the map is drawn
            // 50 pixels down.
            short c1 = cellStart[i];
            short c2 = cellEnd[i];
            int x1 = itemX[c1] - scrollX;
            int y1 = itemY[c1] - scrollY + 50;
            int x2 = itemX[c2] - scrollX;
            int y2 = itemY[c2] - scrollY + 50;
            switch (cellType[i]) {
                case 0:
                    g.a(x1, y1, x2, y2);
                    break;
                // Type 1 puts its horizontal leg on the row of the upper endpoint; type 2 puts it
                // on the lower endpoint's row. Any other type draws no link.
                case 1:
                    if (y1 < y2) {
                        g.a(x1, y1, x2, y1);
                        g.a(x2, y1, x2, y2);
                    } else {
                        g.a(x1, y1, x1, y2);
                        g.a(x1, y2, x2, y2);
                    }
                    break;
                case 2:
                    if (y1 < y2) {
                        g.a(x1, y1, x1, y2);
                        g.a(x1, y2, x2, y2);
                    } else {
                        g.a(x1, y1, x2, y1);
                        g.a(x2, y1, x2, y2);
                    }
                    break;
            }
        }
        int cellW = cellWidth;
        int cellH = cellHeight;
        int halfCellW = cellW >> 1;
        int halfCellH = cellH >> 1;
        int activePlayerId = Platform.currentMap.id;
        int itemLen = itemIds.length;
        for (int k = 0; k < itemLen; k++) {
            short itemId = itemIds[k];
            int left = itemX[k] - halfCellW;
            int top = itemY[k] - halfCellH;
            int drawX = left - scrollX;
            int drawY = top - scrollY;
            // The off-screen test uses drawY before the 50 pixel shift is added.
            if (drawX + cellW < 0 || drawY + cellH < 0 || drawX > screenWidth
                    || drawY > screenHeight) {
                continue;
            }
            javax.microedition.lcdui.Image portrait = null;
            if (itemId == activePlayerId) {
                portrait = leftButton;
                g.a(16771441);
            } else {
                g.a(3090741);
            }
            int drawY2 = drawY + 50;
            g.b(drawX, drawY2, cellW, cellH);
            g.a(6900314);
            g.c(drawX, drawY2, cellW, cellH);
            g.a(14428435);
            char[] name = itemNames[k];
            int nameLen = name.length;
            // Names shorter than 3 chars are centred on one line. Longer ones split after the
            // third char into two centred lines; a 5 char name gives 3 then 2.
            if (nameLen < 3) {
                int nameW = textRenderer.measureText(name);
                textRenderer.drawChars(g, itemNames[k],
                        drawX + (cellW - nameW >> 1), drawY2 + 14);
            } else {
                int nameW = textRenderer.measureRange(name, 0, 3);
                textRenderer.drawCharsAt(g, name, 0, 3, drawX + (cellW - nameW >> 1),
                        drawY2 + 2);
                int nameW2 = textRenderer.measureRange(name, 3, nameLen - 3);
                textRenderer.drawCharsAt(g, name, 3, nameLen - 3, drawX
                        + (cellW - nameW2 >> 1), drawY2 + 16);
            }
            // The node whose id matches the current map gets leftButton. If it is also activeId,
            // both icons are drawn side by side at +10 and +30; a single icon is centred at +20.
            if (portrait != null && itemId == activeId) {
                g.drawImage(rightButton, drawX + 30, drawY2 + 23, 0);
                g.drawImage(portrait, drawX + 10, drawY2 + 23, 0);
            } else if (portrait != null) {
                g.drawImage(portrait, drawX + 20, drawY2 + 23, 0);
            } else if (itemId == activeId) {
                g.drawImage(rightButton, drawX + 20, drawY2 + 23, 0);
            }
        }
        g.d(0, 0, screenWidth, screenHeight);
        g.a(15850876);
        // The legend uses fixed coordinates around y 292, not screenHeight.
        g.a(0, 292, screenWidth, 292);
        g.a(16689227);
        g.drawImage(leftButton, 5, 293, 0);
        textRenderer.drawChars(g, leftLabel, 25, 295);
        g.drawImage(rightButton, 108, 293, 0);
        textRenderer.drawChars(g, rightLabel, 125, 295);
        drawOverlays(g, !flagGo, true);
    }

    /**
     * 根据当前模式分派按键事件。
     */
    private final void handleModeKey(int key) {
        switch (drawMode) {
            case 0:
                handleListKey2(key);
                break;
            case 1:
            // Modes 1 and 2 share the save slot key handling; mode 2 is the deleting variant.
            case 2:
                handleOptionKey(key);
                break;
            case 3:
                onSoftKey(key);
                break;
            case 4:
                handleMenuKey(key);
                break;
            default:
                break;
        }
    }

    /**
     * 绘制角色动画并推进帧。
     */
    private final void drawTicker(javax.microedition.lcdui.Graphics g) {
        Hero player2 = Platform.player;
        Frames fm = player2.frames;
        fm.paint(g, 1, frameIndex, panelX + 65, 250, player2);
        int animCount = fm.frameCount(1);
        int currentDelay = fm.frameDuration(1, frameIndex);
        frameTick++;
        // Each frame stays for its own duration in calls; a duration of 3 shows it for three
        // calls, and a duration of 1 or less advances every call. Past the last frame it wraps to
        // 0.
        if (frameTick >= currentDelay) {
            frameTick = 0;
            frameIndex++;
            if (frameIndex >= animCount) {
                frameIndex = 0;
            }
        }
    }

    /**
     * 处理信息面板的按键滚动。
     */
    private final void handleMenuKey(int key) {
        switch (key) {
            case -7:
                drawMode = 0;
                break;
            case -2:
            case 56:
                // Scrolling only happens when the text is taller than 170. The step is 21 and the
                // offset is clamped to [0, messageHeight-42]; a height of 200 allows at most 158.
                if (messageHeight > 170) {
                    messageOffset += 21;
                    if (messageOffset >= messageHeight - 42) {
                        messageOffset = messageHeight - 42;
                    }
                }
                break;
            case -1:
            case 50:
                if (messageHeight > 170) {
                    messageOffset -= 21;
                    if (messageOffset < 0) {
                        messageOffset = 0;
                    }
                }
                break;
        }
    }

    /**
     * 绘制装备图标、特效动画与屏幕按钮。
     */
    private void drawMenu(javax.microedition.lcdui.Graphics g) {
        if (inputLocked) {
            return;
        }
        Hero p = Platform.player;
        int x = (screenWidth >> 1) - 50;
        int y = screenHeight - iconSheet.b() - 10;
        int frame = 0;
        if (rotatePending) {
            buttonAltSprite.reset();
            repaintNeeded = true;
            rotatePending = false;
            // Once 0 reaches the front it stays there and only slots 1 and 2 swap on later
            // rotations; for example {1,2,0} becomes {0,1,2}, then {0,2,1}, then {0,1,2}.
            // buttonOrder needs at least three entries.
            if (buttonOrder[0] == 0) {
                int s = buttonOrder[1];
                buttonOrder[1] = buttonOrder[2];
                buttonOrder[2] = s;
            } else {
                int s = buttonOrder[0];
                buttonOrder[0] = buttonOrder[2];
                buttonOrder[2] = buttonOrder[1];
                buttonOrder[1] = s;
            }
            playComboEffect();
        }
        Item equip = p.buffSlots[3];
        if (equip != null) {
            // Template ids 122 to 124 pick one of three equal columns of iconSheet; any other id
            // keeps column 0.
            switch (equip.template.id) {
                case 122:
                    frame = 0;
                    break;
                case 123:
                    frame = 1;
                    break;
                case 124:
                    frame = 2;
                    break;
            }
            DrawUtil.drawRegion(g, iconSheet, x, y, (iconSheet.a() / 3) * frame, 0,
                    iconSheet.a() / 3, iconSheet.b());
        }
        if (repaintNeeded) {
            // The effect is stepped until its last frame, which clears repaintNeeded without
            // drawing.
            if (buttonAltSprite.isLastFrame()) {
                repaintNeeded = false;
            } else {
                buttonAltSprite.drawIfVisible(g, 0, 0);
                buttonAltSprite.nextFrame();
            }
        }
        if (hintShown) {
            battleMenu.drawIfVisible(g, 0, 0);
            battleMenu.step();
        }
        Item equip2 = p.buffSlots[2];
        if (!skillSlotHidden && equip2 != null) {
            hintSprite.drawIfVisible(g, 0, 0);
            hintSprite.step();
            equip2.template.drawIcon(g, 16, 97);
            if (doneFlag) {
                if (cursor2.isLastFrame()) {
                    popupVisible = false;
                }
                cursor2.posX = 270;
                cursor2.posY = 20;
                cursor2.drawIfVisible(g, 205, 258);
                cursor2.step();
            }
        }
        if (popupVisible) {
            if (cursor2.isLastFrame()) {
                popupVisible = false;
            }
            cursor2.posX = 270;
            cursor2.posY = 20;
            cursor2.drawIfVisible(g, 0, 0);
            cursor2.step();
        }
        if (bossPending && equipStep == 3) {
            int ix = 25;
            int iy = 5;
            drawFrame(g, ix, iy, 33, 32);
            advanceTick();
        }
        int[] i = new int[] { screenWidth - 218, screenWidth - 85 };
        int[] mb = new int[] { screenHeight - 60, screenHeight - 182 };
        int[] ics = new int[] { 9, 3 };
        int fw = buttonSheet.b();
        DrawUtil.drawRegion(g, buttonSheet, i[0], mb[0], 0, 0, fw, fw);
        DrawUtil.drawRegion(g, buttonSheet, i[1], mb[1], fw * 2, 0, fw, fw);
        // focusIndex 9 highlights the first button and 3 the second. Frames are square, fw by fw.
        if (focusIndex == ics[0] + 0) {
            DrawUtil.drawRegion(g, buttonSheet, i[0] - 2, mb[0], fw, 0, fw, fw);
        }
        if (focusIndex == ics[1] + 0) {
            DrawUtil.drawRegion(g, buttonSheet, i[1], mb[1], (fw * 3), 0, fw, fw);
        }
        int ox = (screenWidth >> 1) - 20;
        int oy = screenHeight - iconSheet.b();
        if (equip != null) {
            DrawUtil.drawRegion(g, iconRing, ox, oy, iconRing.a() >> 1, 0,
                    iconRing.a() >> 1, iconRing.b());
        }
        // Each frame is a quarter of cancelIcon's a() value, and only the first two quarters are
        // drawn.
        int halfIconW = cancelIcon.a() >> 2;
        int iconH = cancelIcon.b();
        DrawUtil.drawRegion(g, cancelIcon, i[0] + 55, mb[0] + 25, 0, 0, halfIconW,
                iconH);
        DrawUtil.drawRegion(g, cancelIcon, i[1] + 55, mb[1] + 25, halfIconW, 0,
                halfIconW, iconH);
    }

    /**
     * 处理存档栏位列表中的按键。
     */
    private final void handleOptionKey(int key) {
        if (inputLocked2) {
            return;
        }
        switch (key) {
            case -7:
                exitCode = 0;
                if (hasSaveMenu) {
                    // With hasSaveMenu set, canvas is used without a null check, so it must be
                    // non-null then.
                    canvas.onCallback(0, 0, null);
                    flagGo = false;
                    battleRunning = false;
                } else {
                    drawMode = 0;
                }
                break;
            case -6:
            case -5:
            case 53: {
                // In mode 2 an empty slot shows message 103; an occupied one asks confirm 104 with
                // this as callback.
                if (drawMode == 2) {
                    // Each save slot takes two entries in saveDescs, so slot exitCode reads index
                    // exitCode*2; slot 2 reads index 4.
                    if (messageBox.saveDescs[exitCode << 1] == null) {
                        char[] noFileMsg = stringTable.get((short) 103);
                        messageBox.showPlainMessage(noFileMsg);
                    } else {
                        messageBox.callback = this;
                        messageBox.counter = 6;
                        char[] deleteConfirm = stringTable.get((short) 104);
                        messageBox.showConfirm(deleteConfirm);
                    }
                } else {
                    char[] cannotSaveMsg = stringTable.get((short) 185);
                    // Saving is allowed only when the player is not busy, task 0 is empty and no
                    // confirm menu is open. Otherwise message 185 is shown.
                    boolean canSave = !Platform.player.isBusy() && gameState2.tasks[0] == null && confirmMenu == null;
                    if (canSave) {
                        // Saving is direct when it is unlocked or when the script is at opcode 91.
                        // Otherwise a purchase prompt is shown. Each prompt sets its own counter
                        // value (6, 10 or 14) before showing the confirm.
                        if (GameMenu.saveUnlocked || (canvas != null && canvas.opcode == 91)) {
                            int overwrite = messageBox.saveDescs[exitCode << 1] != null ? 181 : 182;
                            messageBox.counter = 10;
                            char[] overwriteMsg = stringTable.get((short) overwrite);
                            messageBox.showConfirm(overwriteMsg);
                        } else {
                            messageBox.counter = 14;
                            char[] unlockMsg = "是否花费20000金钱购买随时存盘？".toCharArray();
                            messageBox.showConfirm(unlockMsg);
                        }
                    } else {
                        messageBox.showPlainMessage(cannotSaveMsg);
                    }
                }
                break;
            }
            case -2:
            case 56:
                // exitCode is the selected slot here and stays in 0..2.
                if (exitCode < 2) {
                    exitCode++;
                }
                break;
            case -1:
            case 50:
                if (exitCode > 0) {
                    exitCode--;
                }
                break;
        }
    }

    /**
     * 绘制状态栏（等级、数值条与计数），角色远离镜头时逐步收起。
     */
    private void drawStatusBar(javax.microedition.lcdui.Graphics g) {
        int dx = Platform.player.x - Platform.camera.x;
        int dy = Platform.player.y - Platform.camera.y - 30;
        // The bar moves one step per call. It returns toward 0 (fully shown) while the player is
        // more than 300 right of the camera or lower than the star image height plus 30, and
        // retracts toward 2 otherwise, or always while blinking. At 1 it is drawn half raised; at
        // 2 it is not drawn.
        if (!blinking && (dx > 300 || dy > starImage.b() + 0)) {
            if (fadeStep > 0) { fadeStep--; }
        } else if (fadeStep < 2) {
            fadeStep++;
        }
        if (fadeStep <= 1) {
            int barY = 0;
            if (fadeStep == 1) {
                barY -= starImage.b() >> 1;
            }
            g.drawImage(starImage, 1, barY, 0);
            int lv = Platform.player.getLevel();
            int lo = DrawUtil.digitCount(lv);
            int gw = shieldImage.a() / 10;
            int gh = shieldImage.b();
            // Offsets are indexed by digitCount - 1, so only levels with one to three digits have
            // a position.
            int[] xo = new int[] { 65, 68, 71 };
            drawNumberSpaced(g, lv, shieldImage, gw, gh, 0, xo[lo - 1] + 1,
                    barY + 59);
            int hpY = barY + 24;
            int mpY = barY + 39;
            int hx = heartImage.a();
            if (Platform.player.hp > 0) {
                // Bar width is scaled by the current value and multiplied before dividing to keep
                // precision; for example a width of 100 with hp 30 of 120 gives 25. A zero or
                // negative value draws nothing.
                int hpW = hx * Platform.player.hp / Platform.player.maxHp;
                DrawUtil.drawRegion(g, heartImage, 62, hpY, 0, 0, hpW, 5);
            }
            if (Platform.player.mp > 0) {
                int mpW = hx * Platform.player.mp / Platform.player.maxMp;
                DrawUtil.drawRegion(g, heartImage, 62, mpY, 0, 15, mpW, 5);
            }
            int expY = barY + 50;
            if (Platform.player.exp > 0) {
                // The experience bar scales to a fixed 187 rather than heartImage's width.
                int ew = Platform.player.exp * 187 / Platform.player.maxExp;
                DrawUtil.drawRegion(g, heartImage, 63, expY, 0, 25, ew, 5);
            }
            int ix = starImage.a() + 1 + 2;
            barY += 13;
            int ix2 = ix + (gemImage.a() >> 1);
            int iw = barImage2.a() / 10;
            int ih = barImage2.b();
            g.drawImage(gemImage, ix, barY, 0);
            // A missing potion slot counts as 0.
            int ht = Platform.player.hpPotion == null ? 0 : Platform.player.hpPotion.count;
            int mt = Platform.player.mpPotion == null ? 0 : Platform.player.mpPotion.count;
            drawNumberSpaced(g, ht, barImage2, iw, ih, 0, ix + 31, barY + 25);
            drawNumberSpaced(g, mt, barImage2, iw, ih, 0, ix2 + 31, barY + 25);
        }
    }

    /**
     * 处理列表模式的按键。
     */
    private final void handleListKey2(int key) {
        switch (key) {
            case -7:
                flagGo = false;
                break;
            case -6:
            case -5:
            case 53:
                checkGemState();
                break;
            case -2:
            case 56:
                // flagGo false means focus is outside the list. Down enters at index 0, and up at
                // index 0 leaves it again. The index never passes the last item.
                if (!flagGo) {
                    flagGo = true;
                    listIndex = 0;
                } else if (listIndex < listItems.length - 1) {
                    listIndex++;
                }
                break;
            case -1:
            case 50:
                if (listIndex == 0) {
                    flagGo = false;
                } else {
                    listIndex--;
                }
                break;
        }
    }

    /**
     * 绘制当前页面内容（根据 menuState 分发到不同页面绘制方法）。
     */
    private final void drawCurrentPage(javax.microedition.lcdui.Graphics g) {
        // The background is drawn first so every page paints over it. menuState 7 and 8 draw
        // nothing here.
        paintBackground(g);
        switch (menuState) {
            case 0:
                drawHud(g);
                break;
            case 1:
                try {
                    drawShopPanel(g);
                } catch (Exception e) {
                }
                break;
            case 2:
                drawInventory(g);
                break;
            case 3:
                paintTips(g);
                break;
            case 4:
                paintMenu(g);
                break;
            case 5:
                drawBoard(g);
                break;
            case 6:
                paintByMode(g);
                break;
        }
    }

    /**
     * 处理页面 7/8 的切换，并把按键分派给当前打开的子界面。
     */
    private void handleDialogKey2(int key) {
        if (!flagGo) {
            switch (key) {
                case -7:
                    confirmPending = false;
                    cancelPending = false;
                    if (canvas != null) {
                        canvas.onCallback(100, 0, null);
                    }
                    break;
                case -6:
                case -5:
                case -2:
                case 56:
                    flagGo = true;
                    break;
                case -4:
                case -3:
                case 52:
                case 54:
                    // Left and right toggle between pages 7 and 8, clearing the cursor row, column
                    // and hover text so no stale selection is shown.
                    if (menuState == 7) {
                        menuState = 8;
                    } else {
                        menuState = 7;
                    }
                    pageCol = 0;
                    pageRow = 0;
                    hoverName = null;
                    hoverDesc = null;
                    isAnimating();
                    break;
            }
        } else if (choiceMenu.isBusy()) {
            choiceMenu.handleKeyPressed(key);
        } else if (confirming2) {
            handleKeyEvent(key);
        } else if (messageBox.isActive()) {
            messageBox.onKeyPressed(key);
        } else {
            handleBuyKey(key);
        }
    }
}
