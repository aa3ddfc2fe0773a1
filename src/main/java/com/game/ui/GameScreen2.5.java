package com.game.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loading runs on its own thread through Runnable, and the busy flag tracks it.
 */
public class GameScreen2 extends ScreenSize implements MissionListener, Runnable {
    static boolean treasureTutorialActive;
    public Animation2 skillAnim;
    public Animation2 hintAnim;
    boolean busy;
    int phase;
    boolean suspended;
    boolean overlayHidden;
    public long startFrame;
    int menuCursor;
    boolean pathActive;
    Image cornerImage;
    Image frameImage;
    Image edgeImage;
    Image shadowImage;
    int[] pathSteps;
    short pathTarget;
    boolean initialized;
    int targetY;
    int stepX;
    int stepY;
    Image tabMiddleImage;
    Image tabRightImage;
    Image tabLeftImage;
    Animation2 effectAnim;
    boolean effectVisible;
    short pendingItemId;
    Animation2 cornerAnim;
    int markedRow;
    int markedCol;
    int pathRow;
    int pathCol;
    ScriptPlayer activeScript;
    boolean scrolling;
    int targetX;
    public Animation2 glowAnim;
    Animation2 sparkAnim;
    int flashTick;
    boolean refreshPending;
    Animation2 joystickAnim;
    public Animation2 arrowAnim;
    Image skillFrameImage;
    Image bannerImage;
    Animation2 cursorAnim;
    boolean cancelPending;
    Animation2 titleAnim;
    boolean confirmShown;
    MenuEntry currentItem;
    Image digitImage;
    boolean hudReady;
    boolean hpFlashActive;
    boolean tutorialPrompted;
    boolean tutorialMode;
    int tutorialStep;
    Image cursorImage;
    Image buttonImage;
    Image slotImage;
    Image hpBarImage;
    int viewX;
    int drawMode;
    int slotIndex;
    boolean loading;
    char[] loadingChars;
    int loadingFrame;
    char[] messageChars;
    int messageOffset;
    int messageHeight;
    int viewY;
    Item[] bagItems;
    boolean syncMenu;
    short[] shopItems;
    boolean quantityDialog;
    char[] buyTitle;
    char[] sellTitle;
    char[] buyPrompt;
    char[] sellPrompt;
    char[] priceLabel;
    int quantity;
    int quantityWidth;
    boolean arrowPressed;
    boolean leftPressed;
    int pageRow;
    int pageCol;
    short selectedItemId;
    char[] itemDescription;
    char[] itemName;
    int price;
    private int distanceX;
    private int distanceY;
    private int moveFrames;
    private byte[] particleData;
    private Animation2 lockAnim;
    private Animation2 unlockAnim;
    private Image lockImage;
    private Image whiteIcon;
    Animation2 rewardAnim;
    int[] layout;
    int[] colors;
    int frameDelay;
    int screenState;
    boolean pathDone;
    int idleTicks;
    boolean inputBlocked;
    int animStep;
    final int maxLines;
    int scrollY;
    public Animation2[] panelSprites;
    boolean focused;
    int tabIndex;
    final int[] menuTabs;
    final int[] bagTabs;
    int[] menuEntries;
    int menuIndex;
    final int slotCount;
    boolean iconsDrawn;
    int panelX;
    KeyState keys;
    BitmapFont font;
    Animation2 pathAnim;
    GameState gameState;
    Assets assets;
    AnimationBank animationBank;
    StringTable strings;
    MessageBox messageBox;
    GameMenu menu;

    // Buys the currently selected special item and applies its effect at once.
    private boolean buySpecialItem() {
        boolean handled = true;
        Frame frame = Game.getFrame(selectedItemId);
        // Item.temp is shared scratch; its template is overwritten on every call.
        Item item = Item.temp;
        item.template = frame;
        int cost = frame.getPrice();
        Hero hero = Game.hero;
        // When gold is short, the not-enough-money confirm appears and the method still returns
        // true. No gold is taken.
        if (hero.gold < cost) {
            showNotEnoughMoney();
        } else {
            switch (frame.id) {
                case 21:
                    hero.gold -= cost;
                    item.use();
                    Item.hpStones++;
                    if (syncMenu) {
                        menu.buildUnlockList();
                    }
                    // Stats are recalculated before the refill, so hp is filled up to the new
                    // maximum. Case 30 does the same for mp.
                    hero.recalcStats();
                    hero.hp = hero.maxHp;
                    messageBox.showPlainMessage("\u5929\u673a\u77f3\u8d2d\u4e70\u5e76\u5df2\u4f7f\u7528, \u751f\u547d\u4e0a\u9650\u589e\u52a0100\u70b9"
                            .toCharArray());
                    break;
                case 30:
                    hero.gold -= cost;
                    item.use();
                    hero.recalcStats();
                    hero.mp = hero.maxMp;
                    Item.mpStones++;
                    if (syncMenu) {
                        menu.buildUnlockList();
                    }
                    messageBox.showPlainMessage("\u5e7b\u5316\u77f3\u8d2d\u4e70\u5e76\u5df2\u4f7f\u7528, \u5185\u529b\u589e\u52a0100\u70b9"
                            .toCharArray());
                    break;
                case 32:
                    hero.gold -= cost;
                    item.use();
                    Item.powerStones++;
                    messageBox.showPlainMessage("\u529b\u91cf\u7075\u77f3\u8d2d\u4e70\u5e76\u5df2\u4f7f\u7528,\u653b\u51fb\u529b\u589e\u52a010\u70b9"
                            .toCharArray());
                    break;
                case 33:
                    hero.gold -= cost;
                    item.use();
                    Item.guardStones++;
                    messageBox.showPlainMessage("\u5b88\u62a4\u7075\u77f3\u8d2d\u4e70\u5e76\u5df2\u4f7f\u7528, \u9632\u5fa1\u589e\u52a05\u70b9"
                            .toCharArray());
                    break;
                case 115:
                    hero.gold -= cost;
                    Item.halfPriceCard = true;
                    messageBox.showPlainMessage("\u83b7\u5f97\u534a\u4ef7\u5361".toCharArray());
                    if (syncMenu) {
                        menu.buildUnlockList();
                    }
                    break;
                case 125:
                    hero.gold -= cost;
                    // This item is not used up on purchase. It is added to the hero through obtain
                    // instead.
                    Item.qiStones++;
                    hero.obtain((short) 125);
                    messageBox.showPlainMessage("\u83b7\u5f97\u8865\u6c14\u77f3, \u8865\u6c14\u77f3\u8865\u5145\u6cd5\u5b9d\u7075\u6c14\u5e76\u8865\u6ee1\u5185\u529b"
                            .toCharArray());
                    break;
                // Unknown ids return false with gold untouched.
                default:
                    handled = false;
                    break;
            }
        }
        return handled;
    }

    // Removes the half-price card (id 115) from the shop list once it has been bought.
    private void removeHalfPriceCard() {
        boolean found = false;
        for (int i = 0; i < shopItems.length; i++) {
            if (shopItems[i] == 115) {
                found = true;
                break;
            }
        }
        // The array is rebuilt only when id 115 is present. Otherwise nothing changes and the
        // hover info is not refreshed.
        if (found) {
            short[] remaining = new short[shopItems.length - 1];
            int count = 0;
            for (int i = 0; i < shopItems.length; i++) {
                if (shopItems[i] != 115) {
                    remaining[count] = shopItems[i];
                    count++;
                }
            }
            shopItems = remaining;
            // The shop grid is 6 columns wide, so the cursor index is pageRow * 6 + pageCol. Row
            // 2, col 1 gives 13. If only 13 entries remain, the cursor resets to the first slot.
            if (pageRow * 6 + pageCol >= shopItems.length) {
                pageRow = 0;
                pageCol = 0;
            }
            refreshHoverInfo();
        }
    }

    private void showNotEnoughMoney() {
        // The mode is set first, so it is in place when the confirm box opens.
        messageBox.mode = 8;
        messageBox.showConfirm("\u91d1\u94b1\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u91d1\u94b1".toCharArray());
    }

    // Moves the view one step toward the target, slowing down near the end.
    private void stepView() {
        if (viewX == targetX && viewY == targetY) {
            scrolling = false;
            // The script gets event 18, then 48, then 47, and the first one it handles wins.
            // activeScript stays set if none of the three is handled.
            if (activeScript != null) {
                boolean handled = activeScript.dispatch(18, 0, 0, null);
                if (!handled) {
                    handled = activeScript.dispatch(48, 0, 0, null);
                }
                if (!handled) {
                    handled = activeScript.dispatch(47, 0, 0, null);
                }
                if (handled) {
                    activeScript = null;
                }
            }
        } else {
            // Speed comes from moveFrames: with moveFrames 9 the divisor is 4, so a remaining span
            // of distanceX 40 moves 10 per step. The step is recomputed only once the remaining
            // distance is within distanceX, and it keeps the sign of the previous step.
            int divisor = moveFrames / 3 + 1;
            if (viewX != targetX) {
                int distance = Math.abs(viewX - targetX);
                if (distance <= distanceX) {
                    boolean positive = stepX > 0;
                    stepX = distanceX / divisor;
                    if (stepX == 0) {
                        stepX = positive ? 1 : -1;
                    } else if (!positive) {
                        stepX *= -1;
                    }
                }
                // Snapping X to the target returns at once, so Y does not move on this call and
                // catches up on the next.
                if (distance < Math.abs(stepX)) {
                    viewX = targetX;
                    return;
                }
                viewX += stepX;
            }
            if (viewY != targetY) {
                int distance = Math.abs(viewY - targetY);
                if (distance <= distanceY) {
                    boolean positive = stepY > 0;
                    stepY = distanceY / divisor;
                    if (stepY == 0) {
                        stepY = positive ? 1 : -1;
                    } else if (!positive) {
                        stepY *= -1;
                    }
                }
                if (distance < Math.abs(stepY)) {
                    viewY = targetY;
                } else {
                    viewY += stepY;
                }
            }
        }
    }

    private final void paintByMode(Graphics gfx) {
        switch (drawMode) {
            case 0:
                paintMenuList(gfx);
                break;
            case 1:
            // Modes 1 and 2 share the loading painter, and unknown modes draw nothing.
            case 2:
                paintLoading(gfx);
                break;
            case 3:
                messageBox.drawStars(gfx, 0xFFFFFF);
                drawOverlays(gfx, true, true);
                break;
            case 4:
                paintText(gfx);
                break;
            default:
                break;
        }
    }

    private void initScene() {
        bannerImage = assets.loadImage((short) 157);

        cursorAnim = new Animation2();
        animationBank.bindAnimation((short) 71, cursorAnim);
        cursorAnim.rewind();

        hudReady = false;

        frameImage = assets.loadImage((short) 189);
        cornerImage = assets.loadImage((short) 190);
        edgeImage = assets.loadImage((short) 191);
        shadowImage = assets.loadImage((short) 199);

        cornerAnim = new Animation2();
        animationBank.bindAnimation((short) 96, cornerAnim);
        // Anchored 15px from the right edge and 7px from the bottom.
        cornerAnim.posX = screenWidth - 15;
        cornerAnim.posY = screenHeight - 7;
        cornerAnim.reset();

        Engine.getInstance().reset();

        loadButtonImages();
        loadStrings();
        initSprites();

        skillAnim = new Animation2();
        animationBank.bindAnimation((short) 97, skillAnim);
        skillAnim.rewind();

        glowAnim = new Animation2();
        animationBank.bindAnimation((short) 77, glowAnim);
        glowAnim.rewind();

        arrowAnim = new Animation2();
        animationBank.bindAnimation((short) 87, arrowAnim);
        arrowAnim.rewind();

        titleAnim = new Animation2();
        animationBank.bindAnimation((short) 70, titleAnim);
        titleAnim.sequence = 7;
        titleAnim.rewind();

        sparkAnim = new Animation2();
        animationBank.bindAnimation((short) 88, sparkAnim);
        sparkAnim.rewind();

        tabLeftImage = assets.loadImage((short) 186);
        tabRightImage = assets.loadImage((short) 188);
        tabMiddleImage = assets.loadImage((short) 187);

        // Only two sequence ids exist, so panelSprites may hold at most two entries.
        final short[] sequenceIds = { 0, 1 };
        final int panelCount = panelSprites.length;
        for (int i = 0; i < panelCount; i++) {
            panelSprites[i] = new Animation2();
            animationBank.bindAnimation((short) 89, panelSprites[i]);
            panelSprites[i].sequence = sequenceIds[i];
            panelSprites[i].rewind();
        }

        whiteIcon = assets.loadImage((short) 223);
        // The cached asset is released after the reference is taken, and the field keeps the
        // tinted result.
        assets.releaseImage((short) 223);
        whiteIcon = ResourceLoader.tintImage(whiteIcon, 0xFFFFFF);

        hintAnim = new Animation2();
        animationBank.bindAnimation((short) 93, hintAnim);
        hintAnim.rewind();

        lockAnim = new Animation2();
        animationBank.bindAnimation((short) 110, lockAnim);
        unlockAnim = new Animation2();
        animationBank.bindAnimation((short) 109, unlockAnim);
        lockImage = assets.loadImage((short) 226);

        rewardAnim = new Animation2();
        animationBank.bindAnimation((short) 108, rewardAnim);
        rewardAnim.rewind();
        joystickAnim = new Animation2();
        animationBank.bindAnimation((short) 126, joystickAnim);
        joystickAnim.rewind();

        skillFrameImage = assets.loadImage((short) 274);

        loadExtraSprites();
        // If loading fails, the trace is printed and particleData keeps its previous value.
        try {
            particleData = assets.loadBytes(227);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Draws the scrollable message text inside a clipped panel.
    private final void paintText(Graphics gfx) {
        int left = panelX + 20, panelY = 80, panelW = 280, panelH = 220;

        gfx.d(left, panelY, panelW, panelH);
        gfx.setColor(0xFFFFFF);
        // Text starts messageOffset above the panel top, so a larger offset scrolls it up.
        // messageHeight is refreshed on every paint.
        messageHeight = font.drawWrapped(gfx, messageChars, left, panelY - messageOffset, panelW);
        gfx.d(0, 0, screenWidth, screenHeight);

        // The scroll range is the text height less 42.
        drawScrollbar(gfx, left + panelW + 10, panelY, panelH, messageOffset, messageHeight - 42);
        drawOverlays(gfx, false, true);
    }

    private void updatePanelSprites() {
        int len = panelSprites.length;
        for (int i = 0; i < len; i++) {
            panelSprites[i].advanceTick();
            if (panelSprites[i].isLastFrame()) {
                panelSprites[i].reset();
            }
        }
    }

    private final void paintLoading(Graphics gfx) {
        messageBox.drawSlotMenu(gfx, 90, slotIndex, cursorImage, focused);

        if (loading) {
            MessageBox.drawFrame(gfx, screenWidth - 100 >> 1, screenHeight >> 1, 100, 29);
            gfx.setColor(0x403744);

            // the trailing dots of the loading text are revealed one by one
            font.drawSubstringCentered(gfx, loadingChars, 0, loadingChars.length - 3 + loadingFrame,
                    screenWidth >> 1,
                    (screenHeight >> 1) + 4);

            // The dots advance once per paint, so their speed follows the repaint rate.
            loadingFrame++;
            if (loadingFrame >= 4) {
                loadingFrame = 0;
            }
        }

        drawOverlays(gfx, true, true);
        // Menu icons are drawn only on the first paint after iconsDrawn is cleared.
        if (!iconsDrawn) {
            iconsDrawn = true;
            drawMenuIcons(gfx);
        }
    }

    private void startTreasureTutorial() {
        if (Game.checkFlag("\u6cd5\u5b9d\u6559\u5b66") == 1) {
            treasureTutorialActive = true;
            tutorialPrompted = false;
            // lengths and colors are parallel. Each length is the number of characters drawn in
            // the color at the same index.
            int[] lengths = { 9, 7, 10, 4, 15 };
            char[] text = strings.lookup((short) 184);
            messageBox.showColoredText(text, lengths, new int[] { 0xFFFFFF, 0xFF0000, 0xFFFFFF, 0xFF0000, 0xFFFFFF });
        }
    }

    private final void paintMenuList(Graphics gfx) {
        // The 120px-wide list is centered. Each row is 28px tall and rows are spaced 37px apart,
        // starting at y 78.
        int listX = screenWidth - 120 >> 1;
        int imgH = buttonImage.getHeight();
        int imgW = buttonImage.getWidth();
        int itemX = listX + 120 + 3 - imgW;
        int cursorX = listX + 108;
        int len = menuEntries.length;
        int listY = 78;
        for (int i = 0; i < len; i++) {
            gfx.setColor(0x3A3E41);
            gfx.c(listX, listY, 120, 28);

            int itemY = listY + 28 - imgH + 2;
            gfx.drawImage(buttonImage, listX - 2, itemY, 0);
            ResourceLoader.drawRegion(gfx, buttonImage, 0, 0, imgW, imgH, 2, itemX, itemY, 0);
            // The highlight and cursor show only for the focused list.
            if (i == menuIndex && focused) {
                gfx.setColor(0xFFFFFF);
                gfx.c(listX + 5, listY + 5, 110, 18);
                gfx.drawImage(cursorImage, cursorX, listY + 16, 0);
            }
            gfx.setColor(0xF2EAC5);
            char[] name = getLabel(menuEntries[i]);
            int nameWidth = font.measureText(name);
            font.drawChars(gfx, name, screenWidth - nameWidth >> 1, listY + 9);
            listY += 37;
        }
        drawOverlays(gfx, true, true);
    }

    private void checkArtifactTutorial() {
        // Step 2 moves to step 10 and starts the lesson. Step 4 moves to step 5 and shows the
        // tutorial text.
        if ((tutorialStep == 4 || tutorialStep == 2) && Game.checkFlag("\u795e\u5668\u6559\u5b66") == 1) {
            if (tutorialStep == 2) {
                tutorialStep = 10;
                startArtifactLesson();
            } else {
                tutorialStep = 5;
                showArtifactTutorial();
            }
        }
    }

    private final void paintMenuTabs(Graphics gfx) {
        drawTabs(gfx, menuTabs, tabIndex);
    }

    private final void showArtifactTutorial() {
        char[] text = strings.lookup((short) 175);
        int[] lengths = { 5, 7, 8, 3, 5, 2, 8, 5 };
        messageBox.showColoredText(text, lengths,
                new int[] { 0xFFFFFF, 0xFF0000, 0xFFFFFF, 0xFF0000, 0xFFFFFF, 0xFF0000, 0xFFFFFF, 0xFF0000 });
    }

    // Flashes a frame around the HP bar until the message box is closed.
    private void paintHpFlash(Graphics gfx) {
        if (hpFlashActive) {
            flashTick++;
            gfx.setColor(0xFF0000);
            // The frame width scales maxHp against 1100. With maxHp 550 and a 100px bar image, w
            // is 50 + 5 = 55.
            int w = Game.hero.maxHp * hpBarImage.getWidth() / 1100 + 5;
            // Odd ticks draw one outline. Even ticks draw three, each 1px larger on every side, so
            // the frame pulses.
            if ((flashTick & 1) == 1) {
                gfx.c(67, 7, w, 8);
            } else {
                gfx.c(66, 6, w + 2, 10);
                gfx.c(65, 5, w + 4, 12);
                w += 6;
                gfx.c(64, 4, w, 14);
            }

            // hpFlashActive is cleared here, so the flag and the callback fire only once after the
            // box closes.
            if (!messageBox.isActive()) {
                Game.setFlag("\u83b7\u5f97\u5929\u673a\u77f3", 1);
                hpFlashActive = false;
                Game.script.onCallback(0, 0, null);
            }
        }
    }

    private void checkGameOver() {
        if (Game.checkFlag("GAMEOVER") == 1) {
            Game.payScreen.payPending = false;
            Game.payScreen.inPayDialog = false;
            Game.payScreen.inItemMenu = false;
            Game.payScreen.showingMessage = false;
            GameCanvas.popScreen();
            Game.gameScreen2.reset();
            Game.script = null;
            Game.gameScreen2.blinking = false;
            returnToTitle();
        }
    }

    private void paintInventory(Graphics gfx) {
        drawTabs(gfx, bagTabs, tabIndex);
        int panelLeft = panelX + 22 + 0;
        gfx.setColor(0x998E4E);
        gfx.c(panelLeft, 51, 198, 132);
        gfx.c(panelLeft, 207, 198, 61);

        int startX = panelX + 33 + 0;
        if (tabIndex == 7) {
            // The shop tab draws only as many slots as there are shop items.
            int len = shopItems.length;
            int itemX = startX, itemY = 59;
            int col = 0, row = 0;
            for (int i = 0; i < len; i++) {
                Frame frame = Game.getFrame(shopItems[i]);
                gfx.drawImage(slotImage, itemX, itemY, 0);
                frame.draw(gfx, itemX + 1, itemY + 1);
                if (focused && col == pageCol && row == pageRow) {
                    gfx.setColor(0xFFFFFF);
                    gfx.c(itemX - 2, itemY - 2, slotImage.getWidth() + 3, slotImage.getHeight() + 3);
                    gfx.drawImage(cursorImage, itemX + 15, itemY + 15, 0);
                }
                itemX += 30;
                col++;
                if (col >= 6) {
                    col = 0;
                    itemY += 32;
                    row++;
                    itemX = startX;
                }
            }
        } else {
            // A null bag counts as empty.
            int len = bagItems != null ? bagItems.length : 0;
            int itemX = startX, itemY = 59;
            int col = 0, row = 0;
            // The bag always draws 18 slots, 3 rows of 6. Missing or null items leave the slot
            // empty, and items past 18 are not drawn.
            for (int i = 0; i < 18; i++) {
                Item item = null;
                if (i < len)
                    item = bagItems[i];
                gfx.drawImage(slotImage, itemX, itemY, 0);
                if (item != null) {
                    item.template.draw(gfx, itemX + 1, itemY + 1);
                    // The count badge sits 12px left and 8px up from the slot's bottom-right
                    // corner.
                    drawNumberIcon(gfx, item.count, digitImage, 5, slotImage.getWidth() + itemX - 12,
                            slotImage.getHeight() + itemY - 8);
                }

                if (focused && col == pageCol && row == pageRow) {
                    gfx.setColor(0xFFFFFF);
                    gfx.c(itemX - 2, itemY - 2, slotImage.getWidth() + 3, slotImage.getHeight() + 3);
                    gfx.drawImage(cursorImage, itemX + 15, itemY + 15, 0);
                }
                itemX += 30;
                col++;
                if (col >= 6) {
                    col = 0;
                    itemY += 32;
                    row++;
                    itemX = startX;
                }
            }
        }

        if (itemName != null) {
            gfx.setColor(0xA25DDA);
            font.drawChars(gfx, itemName, panelLeft + 5, 209);

            int priceX = panelX + 100 + 0;
            font.drawChars(gfx, priceLabel, priceX, 209);
            font.drawNumber(gfx, price, priceX + 45, 209);
        }
        if (itemDescription != null) {
            gfx.setColor(0xE57704);
            font.drawWrapped(gfx, itemDescription, panelLeft + 5, 227, 188);
        }
        if (quantityDialog) {
            paintQuantityDialog(gfx);
        }
        paintStatusBar(gfx);
        drawOverlays(gfx, true, true);
        if (!iconsDrawn) {
            iconsDrawn = true;
            drawMenuIcons(gfx);
        }
    }

    private void markStartFrame() {
        // && binds before ||. The frame is recorded when none is stored and no script exists, or
        // every time a script has finished.
        if (startFrame == 0L && Game.script == null || Game.script != null && Game.script.isFinished()) {
            startFrame = GameCanvas.frameCount;
        }
    }

    // Draws the quantity picker; the pressed arrow is nudged outward for one frame.
    private final void paintQuantityDialog(Graphics gfx) {
        int panelLeft = panelX + 17 + 0;
        MessageBox.drawFrame(gfx, panelLeft, 144, 200, 33);
        gfx.setColor(0x403744);
        // Tab 8 uses the sell texts; every other tab uses the buy texts.
        char[] title = tabIndex == 8 ? sellTitle : buyTitle;
        font.drawCharsCentered(gfx, title, screenWidth >> 1, 148);
        char[] prompt = tabIndex == 8 ? sellPrompt : buyPrompt;
        panelLeft += 25;
        font.drawChars(gfx, prompt, panelLeft, 160);

        int arrowX = panelX + 112 + 0;
        int leftArrowX;
        if (arrowPressed && leftPressed) {
            leftArrowX = arrowX - 3;
            // arrowPressed is cleared once the nudged arrow is drawn, so the offset lasts a single
            // paint.
            arrowPressed = false;
        } else {
            leftArrowX = arrowX;
        }
        font.drawChar(gfx, '<', leftArrowX, 160);

        int numberX = arrowX + 10;
        font.drawNumber(gfx, quantity, numberX, 160);
        int rightArrowX = numberX + quantityWidth + 2;

        if (arrowPressed && !leftPressed) {
            rightArrowX += 3;
            arrowPressed = false;
        }
        font.drawChar(gfx, '>', rightArrowX, 160);
    }

    private void runScript() {
        ScriptPlayer script = Game.script;
        if (script == null) {
            // The trace codes 91 to 94 record which branch ran last.
            GameCanvas.traceCode = "91";
        } else if (script.isFinished()) {
            // activeScript is cleared only when it is the script that just finished.
            if (activeScript == Game.script) {
                activeScript = null;
            }
            Game.script = null;
            if (currentItem != null) {
                currentItem = null;
                cancelPending = false;
            }
            // Tutorial step 12 sets energy to 100, starts the equip tutorial and moves on to step
            // 2.
            if (tutorialMode && tutorialStep == 12) {
                Game.hero.energy = 100;
                startEquipTutorial();
                tutorialStep = 2;
                char[] text = strings.lookup((short) 173);
                int[] lengths = { 4, 2, 2, 9, 4, 6 };
                messageBox.showColoredText(text, lengths,
                        new int[] { 0xFF0000, 0xFFFFFF, 0xFF0000, 0xFFFFFF, 0xFF0000, 0xFFFFFF });
            }
            GameCanvas.traceCode = "92";
        } else {
            // Scene actions are handled before the script steps.
            handleSceneAction(0);
            if (!script.isRunning()) {
                GameCanvas.traceCode = "93";
            } else {
                script.step();
                GameCanvas.traceCode = "94";
            }
        }
    }

    private void releaseResources() {
        if (Game.hero != null) {
            Game.hero.updateFrame();
        }
        Game.sceneData.reset();
        gameState.resetAll();
        gameState.resetSlots();
        Game.particles.reset();
        gameState.resetFlags();
        Game.effects.reset();
        closePending();
    }

    private void returnToTitle() {
        // payScreen may be null here, so its flags are reset only when it exists.
        if (Game.payScreen != null) {
            Game.payScreen.payPending = false;
            Game.payScreen.inPayDialog = false;
            Game.payScreen.inItemMenu = false;
            Game.payScreen.showingMessage = false;
        }
        GameCanvas.popScreen();
        // The old screen is dropped before the new one is pushed and started.
        Game.gameScreen2 = null;
        Game.script = null;
        GameScreen screen = new GameScreen();
        GameCanvas.pushScreen(screen);
        screen.startGame();
    }

    private void checkArmorSet() {
        if (hasAllArmor()) {
            // The reward is given only when every armor piece is held.
            Game.hero.obtain((short) 16);
            int[] lengths = { 22, 5 };
            messageBox.showColoredText("\u606d\u559c\u60a8\u6536\u96c6\u5230\u6240\u6709\u7684\u4ed9\u7532\uff0c\u5e76\u81ea\u52a8\u83b7\u5f97\u4e0a\u53e4\u795e\u7532\uff1a\u592a\u53e4\u7384\u660e\u7532"
                    .toCharArray(), lengths, new int[] { 0xFFFFFF, 0xFF0000 });
        }
    }

    private final void beginLoading() {
        loading = true;
        loadingFrame = 0;
        // State and phase are reset before the thread starts, so loading always begins at phase 0.
        screenState = 4;
        phase = 0;
        startThread();
    }

    private void updatePathInput() {
        if (!inputBlocked) {
            // Keys are cleared whether or not key 14 or 5 is held, so a press is consumed once.
            if (!keys.isHeld(14) && !keys.isHeld(5)) {
                keys.clearKeys();
            } else {
                keys.clearKeys();
                int length = pathSteps.length;
                if (pathRow >= length) {
                    finishPath();
                } else {
                    // The pre-decrement turns length into the last index. The path ends when the
                    // cursor reaches the column just before the count kept in the low 7 bits of
                    // the last entry. For an entry of 0x85 that count is 5, so the path finishes
                    // at pathCol 4.
                    if (pathRow == --length) {
                        int lastCol = pathSteps[pathRow] & 0x7f;
                        if (pathCol == lastCol - 1) {
                            finishPath();
                            return;
                        }
                    }
                    markedRow = pathRow;
                    markedCol = pathCol;
                }
            }
        }
    }

    private void finishPath() {
        // activeScript must be set here. The callback runs before the path fields are cleared.
        activeScript.onCallback(0, 0, null);
        pathSteps = null;
        pathAnim.frames = null;
        pathActive = false;
        pathTarget = 0;
        pathDone = true;
    }

    private void startThread() {
        // busy is set before the thread starts, so it is already true when run begins.
        busy = true;
        new Thread(this).start();
    }

    // Performs one step of the scene loading sequence per call.
    private void loadStep() {
        switch (phase) {
            case 0:
                GameMenu.saveUnlocked = false;
                GameCanvas.loadResources();
                menu.resetProgress();
                menu.saveSettings();
                break;
            case 1:
                initScene();
                break;
            case 2:
                Game.script = new ScriptPlayer("scene1");
                // falls through to run the new script
            default:
                runScript();
                // busy drops once the script is gone or screenState leaves 1.
                if (Game.script == null || screenState != 1) {
                    busy = false;
                }
                break;
        }
        // phase increments after every call, so once past 2 every later call lands in the default
        // branch and runs the script again.
        phase++;
    }

    /**
     * Both sizes depend on whether the first slot exists: 220 when it does, 170 otherwise.
     */
    private int getPanelHeight() {
        return gameState.slots != null && gameState.slots[0] != null ? 220 : 170;
    }

    /**
     * Uses the same test as getPanelHeight: 90 when the first slot exists, 130 otherwise.
     */
    private int getPanelOffset() {
        return gameState.slots != null && gameState.slots[0] != null ? 90 : 130;
    }
}
