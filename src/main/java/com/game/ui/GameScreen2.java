package com.game.ui;

import javax.microedition.lcdui.b_2;
import javax.microedition.lcdui.e;

/**
 * Key handling here runs in three modes, checked in this order: tutorial lock, menu, then grid.
 * Several scripted tutorial dialogs run on top of them. Drawing covers the letterbox bars, the
 * sliding banner and the panel.
 */
public class GameScreen2 extends Screen implements MissionListener, Runnable {
    static boolean battleFlagA;
    static boolean battleFlagE;
    boolean enabled;
    int frameCount;
    boolean ready;
    int mode;
    boolean initialized;
    int counter;
    boolean[] slotFlags;
    Element[] elements;
    short[] elementIds;
    int tick;
    ScriptPlayer player;
    int index;
    boolean movieMode;
    int movieState;
    int movieBarHeight;
    boolean paused;
    boolean bannerVisible;
    char[] bannerText;
    int bannerPhase;
    int bannerHold;
    int bannerSlide;
    Sprite bottomPanel;
    int gemIndex;
    int gemSlot;
    boolean itemListOpen;
    boolean onSecondRow;
    e arrowImage;
    boolean actionLocked;
    int animStep;
    int animTarget;
    char[] slotHintText;
    char[] tutorialHintText0;
    char[] tutorialHintText1;
    char[] tutorialHintText2;
    boolean dialogShown;
    int dialogStage;
    char[] dialogText0;
    char[] dialogText1;
    char[] dialogText3;
    char[] dialogText7;
    Item activeSkill;
    Item craftingItem;
    char[] messageText;
    boolean onBottomRow;
    char[] gemPercentText;
    boolean progressRunning;
    char[] detailTitle;
    char[] detailFooter;
    Sprite craftProgress;
    int detailStat;
    char[] detailLines;
    char[] ownerName;
    int detailColor;
    e cursorImage2;
    e frameImage2;
    e imgCard;
    e iconImage2;
    e imgGridCell;
    e imgGridRowA;
    e selectImage;
    e emptyTopImage;
    e emptyBottomImage;
    e equippedMarker;
    char[] footerText;
    int state;
    Item[] itemList2;
    int itemCursor;
    boolean menuTabLeft;
    boolean bottomHasSelection;
    int cursorSide;
    int bottomSelected;
    int bottomFirst;
    int currentNode;
    int leftScrollTop;
    MenuItem[] bottomItems;
    MenuItem[] leftMenu;
    boolean detailMode;
    boolean detailExtra;
    MenuItem currentMenuItem;
    char[] statLabel1;
    char[] statLabel2;
    char[] levelPrefix;
    char[] skillPrefix;
    boolean canConfirm;
    Item selectedItem;
    e emptyIcon;
    boolean inMenu;
    int[] values;
    int scrollY;
    boolean redrawNeeded;
    int highlightIndex;
    final short[] equipIdsA;
    final short[] equipIdsB;
    final short[] armorIds;
    boolean selecting;
    int focusRow;
    int focusCol;
    final int capacity;
    boolean dirty;
    int panelX;
    Controller controller;
    BitmapFont textRenderer;
    MessageBox messageBox;

    /**
     * The detail view has two levels. -7 backs out one level at a time, and -6 opens the second
     * level only when canConfirm is set. Outside the detail view, at most one of the left menu
     * (menuTabLeft) and the bottom list (bottomHasSelection) is entered. Only the confirm block
     * sets them, and it does so only when neither is set.
     */
    private final void handleNavigationKey(int key) {
        if (detailMode && !detailExtra) {
            if (key == -7) {
                detailMode = false;
            }
            if (key == -6 && canConfirm) {
                detailExtra = true;
            }
        } else if (detailMode && detailExtra) {
            if (key == -7) {
                detailExtra = false;
            }
        } else {
            switch (key) {
                case -7:
                    // With no list entered, back leaves selection mode. Otherwise it leaves the
                    // list and resets the bottom cursor and scroll, so the list reopens at its
                    // top.
                    if (!bottomHasSelection && !menuTabLeft) {
                        selecting = false;
                        return;
                    }
                    if (!bottomHasSelection && !menuTabLeft) {
                        return;
                    }
                    bottomHasSelection = false;
                    menuTabLeft = false;
                    bottomSelected = 0;
                    bottomFirst = 0;
                    return;
                // Confirm keys break out to the block below the switch. Every other case returns.
                // In MIDP, 53 is KEY_NUM5, and 50, 52, 54 and 56 are the 2, 4, 6 and 8 keys.
                case -6:
                case -5:
                case 53:
                    break;
                case -2:
                case 56:
                    // Outside the lists, down only picks the side, 0 for the left menu or 1 for
                    // the bottom list, and it stops at 1.
                    if (!menuTabLeft && !bottomHasSelection) {
                        cursorSide++;
                        if (cursorSide > 1) {
                            cursorSide = 1;
                        }
                        return;
                    }
                    if (menuTabLeft) {
                        if (currentNode < leftMenu.length - 1) {
                            currentNode++;
                            // Both lists show four rows, and the top index scrolls once the focus
                            // passes the last visible row. With leftScrollTop at 0, moving to node
                            // 4 sets it to 1, so nodes 1 to 4 are shown.
                            if (leftScrollTop + 4 - 1 < currentNode) {
                                leftScrollTop++;
                                return;
                            }
                        }
                        return;
                    }
                    if (bottomHasSelection && bottomItems != null) {
                        if (bottomSelected < bottomItems.length - 1) {
                            bottomSelected++;
                            if (bottomFirst + 4 - 1 < bottomSelected) {
                                bottomFirst++;
                                return;
                            }
                        }
                        return;
                    }
                    break;
                case -1:
                case 50:
                    // Up past side 0 leaves selection mode instead of wrapping.
                    if (!menuTabLeft && !bottomHasSelection) {
                        cursorSide--;
                        if (cursorSide < 0) {
                            selecting = false;
                            cursorSide = 0;
                        }
                        return;
                    }
                    if (menuTabLeft && currentNode > 0) {
                        currentNode--;
                        if (currentNode < leftScrollTop) {
                            leftScrollTop = currentNode;
                        }
                        return;
                    }
                    if (bottomHasSelection && bottomItems != null && bottomSelected > 0) {
                        bottomSelected--;
                        if (bottomSelected < bottomFirst) {
                            bottomFirst = bottomSelected;
                            return;
                        }
                    }
                    return;
                default:
                    return;
            }
            // confirm: enter a list, or open the focused entry
            if (!menuTabLeft && !bottomHasSelection) {
                if (cursorSide == 0) {
                    menuTabLeft = true;
                }
                if (cursorSide == 1 && bottomItems != null) {
                    bottomHasSelection = true;
                }
            } else if (menuTabLeft) {
                currentMenuItem = leftMenu[currentNode];
                if (currentMenuItem.p || currentMenuItem.f) {
                    detailMode = true;
                }
            } else if (bottomHasSelection) {
                currentMenuItem = bottomItems[bottomSelected];
                if (currentMenuItem.p || currentMenuItem.f) {
                    currentMenuItem = bottomItems[bottomSelected];
                    detailMode = true;
                }
            } else if (currentMenuItem == null) {
            }
        }
    }

    /**
     * Bars grow 2 px per frame up to 42, which takes 21 frames. State 1 then begins and the player
     * is notified once. State 2 shrinks the bars 2 px per frame and notifies again when they reach
     * 0 and movie mode ends. Any other state leaves the height unchanged. The bars are drawn
     * before this update, so the drawn height lags movieBarHeight by one frame.
     */
    private void drawMovieBars(b_2 g) {
        if (movieMode) {
            if (movieBarHeight > 0) {
                g.a(0);
                g.b(0, 0, screenWidth, movieBarHeight);
                g.b(0, screenHeight - movieBarHeight, screenWidth, movieBarHeight);
            }
            if (movieState == 0) {
                if (movieBarHeight < 42) {
                    movieBarHeight += 2;
                }
                if (movieBarHeight >= 42) {
                    movieBarHeight = 42;
                    movieState = 1;
                    System.out.println("MovieMode opened");
                    player.onCallback(0, 0, null);
                }
            } else if (movieState == 2) {
                movieBarHeight -= 2;
                if (movieBarHeight <= 0) {
                    movieBarHeight = 0;
                    movieMode = false;
                    System.out.println("MovieMode closed");
                    player.onCallback(0, 0, null);
                }
            }
        }
    }

    /**
     * Scripted dialog steps, advanced by the confirm keys -5 and 53. Stages 2 and 5 pass keys on
     * to handleUpgradeKey so the player acts in the real panel. They advance only once activeSkill
     * or craftingItem is set.
     */
    private final void handleDialogKey(int key) {
        switch (dialogStage) {
            case 0 -> {
                if (key == -5 || key == 53) {
                    messageBox.close();
                    messageBox.showPlainMessage(dialogText0);
                    dialogStage = 1;
                }
            }
            case 1 -> {
                if (key == -5 || key == 53) {
                    messageBox.close();
                    dialogStage = 2;
                }
            }
            case 2 -> {
                if (key == -7) {
                    return;
                }
                if ((key == -5 || key == 53 || key == -6) && messageBox.isActive()) {
                    messageBox.close();
                    return;
                }
                // On the top row, up is swallowed so the focus cannot leave the grid during this
                // step.
                if (!onSecondRow && !onBottomRow && (key == -1 || key == 50)) {
                    return;
                }
                handleUpgradeKey(key);
                if ((key == -5 || key == 53 || key == -6) && activeSkill != null) {
                    // Each size is a run of consecutive characters of dialogText1, drawn in the
                    // colour at the same index, alternating white and red. The sizes must add up
                    // to the text length.
                    int[] segmentSizes = new int[]{11, 4, 5, 4, 3, 4, 27, 6, 7, 7, 9, 7};
                    int[] colors = new int[]{0xFFFFFF, 0xFF0000, 0xFFFFFF, 0xFF0000, 0xFFFFFF, 0xFF0000, 0xFFFFFF, 0xFF0000, 0xFFFFFF, 0xFF0000, 0xFFFFFF, 0xFF0000};
                    messageBox.showColoredText(dialogText1, segmentSizes, colors);
                    dialogStage = 3;
                }
            }
            case 3 -> {
                if (key == -5 || key == 53) {
                    messageBox.showPlainMessage(dialogText3);
                    dialogStage = 4;
                }
            }
            case 4 -> {
                if (key == -5 || key == 53) {
                    messageBox.close();
                    dialogStage = 5;
                }
            }
            case 5 -> {
                if (key == -7) {
                    return;
                }
                if ((key == -5 || key == 53) && messageBox.isActive()) {
                    messageBox.close();
                    return;
                }
                handleUpgradeKey(key);
                // No case handles stage 6, so keys do nothing there until the stage is set to 7.
                // Stage 7 then reacts to any key.
                if ((key == -5 || key == 53) && craftingItem != null) {
                    dialogStage = 6;
                }
            }
            case 7 -> {
                messageBox.close();
                int[] segmentSizes = new int[]{17, 6, 8};
                int[] colors = new int[]{0xFFFFFF, 0xFF0000, 0xFFFFFF};
                messageBox.showColoredText(dialogText7, segmentSizes, colors);
                dialogStage = 8;
            }
            // This ends the dialog. It sets battleFlagA, stops the dialog drawing and sets the
            // message box callback back to this screen.
            case 8 -> {
                if (key == -5 || key == 53) {
                    messageBox.close();
                    battleFlagA = true;
                    dialogShown = false;
                    messageBox.callback = this;
                }
            }
        }
    }

    /**
     * The banner rises out of a 2 px rule placed 60 px above the screen centre. It slides up for
     * 21 frames, holds for 10 and then slides back down; closing also clears redrawNeeded.
     * bannerHold is never reset here, so showing the banner again needs bannerHold, bannerSlide
     * and bannerPhase reset.
     */
    private final void drawBanner(b_2 g) {
        if (bannerVisible) {
            int bannerTop = (screenHeight >> 1) - 60;
            g.a(0xffffff);
            int textWidth = textRenderer.measureText(bannerText);
            int boxWidth = textWidth + 4;
            int boxX = screenWidth - boxWidth >> 1;
            g.a(boxX, bannerTop, boxX + boxWidth, bannerTop);
            g.a(boxX, bannerTop + 1, boxWidth + boxX, bannerTop + 1);
            int textX = screenWidth - textWidth >> 1;
            g.d(textX, bannerTop - bannerSlide, textWidth, bannerSlide);
            textRenderer.drawCharsOutlined(g, bannerText, textX, bannerTop - bannerSlide, 0xffffff, 0);
            g.d(0, 0, screenWidth, screenHeight);
            switch (bannerPhase) {
                case 0 -> {
                    bannerSlide++;
                    if (bannerSlide >= 21) {
                        bannerSlide = 21;
                        bannerPhase = 1;
                    }
                }
                case 1 -> {
                    bannerHold++;
                    if (bannerHold >= 10) {
                        bannerPhase = 2;
                    }
                }
                case 2 -> {
                    bannerSlide--;
                    if (bannerSlide <= 0) {
                        bannerVisible = false;
                        redrawNeeded = false;
                    }
                }
            }
        }
    }

    /**
     * Only confirm keys advance. The step order is 0, 11, 12, 13, 14, 15, 16, 17, 1, 2, 3, 4, then
     * 5. No case handles 5, so the tutorial stays finished there.
     */
    private final void handleTutorialKey2(int key) {
        if (key == -5 || key == 53) {
            switch (animStep) {
                case 0 -> {
                    showMessage2("第一栏是存放神器的位置");
                    animStep = 11;
                }
                case 1 -> {
                    messageBox.close();
                    messageBox.showPlainMessage(tutorialHintText0);
                    animStep = 2;
                }
                case 2 -> {
                    messageBox.close();
                    showItemTip(selectedItem);
                    messageBox.showPlainMessage(tutorialHintText1);
                    animStep = 3;
                }
                case 3 -> {
                    messageBox.close();
                    applyAction();
                    messageBox.showPlainMessage(tutorialHintText2);
                    animStep = 4;
                }
                case 4 -> {
                    messageBox.close();
                    actionLocked = false;
                    battleFlagE = true;
                    animStep = 5;
                    messageBox.callback = this;
                }
                case 11 -> {
                    showMessage2("第二栏是存放飞剑的位置");
                    animStep = 12;
                }
                case 12 -> {
                    showMessage2("第三栏是存放仙甲的位置");
                    animStep = 13;
                }
                case 13 -> {
                    showMessage2("第四栏是存放法宝的位置");
                    animStep = 14;
                }
                case 14 -> {
                    messageBox.close();
                    // The sizes cover the text's 12 characters: 7 white, then 2 red, then 3 white.
                    int[] segmentSizes = new int[]{7, 2, 3};
                    int[] colors = new int[]{0xFFFFFF, 0xFF0000, 0xFFFFFF};
                    messageBox.showColoredText("最后一栏是存放道具的位置".toCharArray(), segmentSizes, colors);
                    animStep = 15;
                }
                case 15 -> {
                    messageBox.close();
                    messageBox.showMessage("仙甲需装备才能使用");
                    animStep = 16;
                }
                case 16 -> {
                    messageBox.close();
                    // This learnSkill and the removeBuff with the same id 16 in step 17 bracket
                    // the text shown in this step.
                    Platform.hero.learnSkill((short) 16);
                    loadItemInfo(2, 0);
                    // The sizes 35 and 5 add up to the text's 40 characters, so only the last five
                    // are red. The offsetY of -20 raises the box for this longer text, and step 17
                    // sets it back to 0.
                    int[] segmentSizes = new int[]{35, 5};
                    messageBox.offsetY = -20;
                    int[] colors = new int[]{0xFFFFFF, 0xFF0000};
                    messageBox.showColoredText("仙甲共有六件，可以通过任务和开启宝箱获得，凑齐六件仙甲可获得上古神甲-太古玄冥甲".toCharArray(), segmentSizes, colors);
                    animStep = 17;
                }
                case 17 -> {
                    messageBox.close();
                    messageBox.offsetY = 0;
                    Platform.hero.removeBuff((short) 16);
                    resetDialog();
                    int[] segmentSizes = new int[]{9, 3, 3, 2, 28, 3, 10};
                    int[] colors = new int[]{0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF};
                    messageBox.showColoredText(slotHintText, segmentSizes, colors);
                    animStep = 1;
                }
            }
            // The step is stored after every confirm, so the tutorial resumes at the step it
            // reached.
            SaveData.frameTimes[5] = animStep;
        }
    }

    /**
     * Layout from the top:
     */
    private final void drawInventory(b_2 g) {
        int baseX = panelX + 15;
        int qH = iconImage2.b();
        int qW = iconImage2.a();
        int gridW = imgGridCell.a();
        int gridH = imgGridCell.b();
        // This is the height difference, which lines the shorter grid cells up with the large
        // slot.
        int gap = qH - gridH;
        Hero hero = Platform.hero;
        Item[] buffSlots = hero.buffSlots;
        Item item0 = hero.getBuff((short) 9);
        Item item9 = buffSlots[0];
        int selX = 0;
        int selY = 0;
        g.a(iconImage2, baseX, 50, 0);
        if (selecting && !onBottomRow && !onSecondRow && gemIndex == 0) {
            g.a(selectImage, baseX, 50, 0);
            selX = baseX + 15;
            selY = 65;
        } else if (highlightIndex == 0 && !itemListOpen) {
            g.a(15971594);
            g.c(baseX - 1, 49, iconImage2.a() + 1, iconImage2.b() + 1);
        }
        if (item0 != null) {
            item0.template.draw(g, baseX + 5, 56);
            // This compares references, so the marker shows only for the exact object held in
            // buffSlots[0]. The second row compares against buffSlots[1].
            if (item0 == item9) {
                g.a(equippedMarker, baseX + 3, 53, 0);
            }
        } else {
            g.a(emptyTopImage, baseX + 8, 48, 0);
        }
        int slotX = baseX + (qW + 6);
        int slotY = 50 + gap;
        for (int slot = 0; slot < 8; slot++) {
            g.a(imgGridCell, slotX, slotY, 0);
            Item slotItem = hero.getBuff(equipIdsA[slot]);
            if (selecting && !onBottomRow && !onSecondRow && gemIndex == slot + 1) {
                g.a(selectImage, slotX - 3, slotY - 4, 0);
                selX = slotX + 15;
                selY = slotY + 15;
            } else {
                int slotNo = slot + 1;
                if (slotNo == highlightIndex && !itemListOpen) {
                    g.a(15971594);
                    g.c(slotX - 1, slotY - 1, imgGridCell.a() + 1, imgGridCell.b() + 1);
                }
            }
            if (slotItem != null) {
                slotItem.template.draw(g, slotX + 3, slotY + 3);
                if (slotItem == item9) {
                    g.a(equippedMarker, slotX, slotY, 0);
                }
            }
            slotX += gridW + 3;
        }
        int rowY = gridH + 4 + slotY;
        g.a(iconImage2, baseX, rowY, 0);
        Item rowItem = hero.getBuff((short) 16);
        Item flyItem = buffSlots[1];
        if (selecting && !onBottomRow && onSecondRow && gemIndex == 0) {
            g.a(selectImage, baseX, rowY, 0);
            selX = baseX + 15;
            selY = rowY + 15;
        } else if (highlightIndex == 0 && itemListOpen) {
            g.a(15971594);
            g.c(baseX - 1, rowY - 1, iconImage2.a() + 1, iconImage2.b() + 1);
        }
        if (rowItem != null) {
            rowItem.template.draw(g, baseX + 5, rowY + 6);
            if (rowItem == flyItem) {
                g.a(equippedMarker, baseX + 3, rowY + 3, 0);
            }
        } else {
            g.a(emptyBottomImage, baseX + 2, rowY + 1, 0);
        }
        int rowX = qW + 6 + baseX;
        int rowTop = rowY + gap;
        for (int col = 0; col < 6; col++) {
            g.a(imgGridRowA, rowX, rowTop, 0);
            Item rowSlotItem = hero.getBuff(equipIdsB[col]);
            if (selecting && !onBottomRow && onSecondRow && gemIndex == col + 1) {
                g.a(selectImage, rowX - 3, rowTop - 4, 0);
                selX = rowX + 15;
                selY = rowTop + 15;
            } else if (highlightIndex == col + 1 && itemListOpen) {
                g.a(15971594);
                g.c(rowX - 1, rowTop - 1, imgGridCell.a() + 1, imgGridCell.b() + 1);
            }
            if (rowSlotItem != null) {
                rowSlotItem.template.draw(g, rowX + 3, rowTop + 3);
                if (rowSlotItem == flyItem) {
                    g.a(equippedMarker, rowX, rowTop, 0);
                }
            }
            rowX += gridW + 3;
        }
        g.a(3817031);
        g.a(0, 114, screenWidth, 114);
        int portraitX = panelX + 15;
        int armorCount = armorIds.length;
        int i = 0;
        // idx and i advance together, and idx indexes armorIds.
        for (int idx = 0; i < armorCount; idx++) {
            g.a(frameImage2, portraitX, 120, 0);
            if (selecting && onBottomRow && gemSlot == idx) {
                g.a(selectImage, portraitX - 3, 117, 0);
                selY = 135;
                selX = portraitX + 15;
            }
            Item armorItem = hero.getBuff(armorIds[idx]);
            Platform.itemIcon(armorIds[idx]).draw(g, portraitX + 4, 123);
            if (armorItem != null) {
                drawNumberIcon(g, armorItem.duration, arrowImage, 5, imgCard.a() + portraitX - 3, imgCard.b() + 120 - 2);
            } else {
                g.a(emptyIcon, portraitX + 4, 123, 0);
            }
            i++;
            portraitX += 42;
        }
        bottomPanel.posX = baseX + 300;
        bottomPanel.posY = 100;
        bottomPanel.drawIfVisible(g, 0, 0);
        if (craftingItem != null) {
            g.a(0xfcf7e1);
            int labelX = panelX + 220;
            int nameX = panelX + 300;
            textRenderer.drawChars(g, craftingItem.template.name, labelX, 125);
            if (activeSkill != null) {
                textRenderer.drawChars(g, gemPercentText, nameX, 125);
            }
        }
        drawGoldBar(g, panelX + 15, 160, 280, 126);
        if (activeSkill != null) {
            g.a(0x9e5ed6);
            int titleX = panelX + 25;
            textRenderer.drawChars(g, activeSkill.template.name, titleX, 173);
            g.a(0x38e301);
            textRenderer.drawChars(g, detailTitle, titleX, 197);
            g.a(0xfcf7e1);
            textRenderer.drawGlyph(g, 'L', panelX + 98, 173);
            textRenderer.drawGlyph(g, 'v', panelX + 106, 173);
            textRenderer.drawGlyph(g, '.', panelX + 114, 173);
            textRenderer.drawNumberAt(g, activeSkill.level, panelX + 122, 173);
            int leftX = panelX + 25;
            int rightX = panelX + 170;
            textRenderer.drawChars(g, levelPrefix, leftX, 212);
            textRenderer.drawNumberAt(g, activeSkill.bonusC, leftX + 48, 212);
            textRenderer.drawChars(g, skillPrefix, rightX, 212);
            textRenderer.drawNumberAt(g, activeSkill.bonusD, rightX + 48, 212);
            textRenderer.drawChars(g, statLabel1, leftX, 227);
            textRenderer.drawNumberAt(g, activeSkill.bonusE, leftX + 48, 227);
            textRenderer.drawChars(g, statLabel2, rightX, 227);
            textRenderer.drawNumberAt(g, activeSkill.bonusG, rightX + 48, 227);
            g.a(0xe57602);
            textRenderer.drawChars(g, ownerName, rightX, 173);
            if (progressRunning && craftingItem != null) {
                craftProgress.posX = panelX + 135;
                craftProgress.posY = 181;
                craftProgress.drawIfVisible(g, 0, 0);
                int curX = panelX + 145;
                int colA = panelX + 245;
                int colB = panelX + 95;
                int colC = panelX + 245;
                int curY = 173;
                // Only 0, 2, 4 and 6 pick a colour. Any other value keeps the colour left from an
                // earlier frame.
                switch (detailStat) {
                    case 0 -> detailColor = 0xff204a;
                    case 2 -> detailColor = 0xfcff20;
                    case 4 -> detailColor = 0xff00;
                    case 6 -> detailColor = 0xfcff20;
                }
                g.a(detailColor);
                int textLen = detailLines.length;
                int spaceCount = 0;
                // each space moves to the next stat column; a following non-space gets the progress marker
                for (int ci = 0; ci < textLen; ci++) {
                    char ch = detailLines[ci];
                    if (ch == '.' || ch == '+') {
                        textRenderer.drawGlyph(g, ch, curX, curY);
                        if (ch == '.') {
                            // '.' advances 4 px. '+' and every other glyph advance 6 px.
                            curX += 4;
                        } else {
                            curX += 6;
                        }
                    } else if (ch == ' ') {
                        spaceCount++;
                        // Spaces 1 to 5 move the pen to (colA, 173), (colB, 212), (colC, 212),
                        // (colB, 227) and (colC, 227); a sixth space leaves it in place. From the
                        // second space on, the progress sprite is drawn when the next character is
                        // not a space and the space is not the last character. The text colour is
                        // set again afterwards.
                        boolean hasNewLine = spaceCount > 1 && ci < textLen - 1
                                ? detailLines[ci + 1] != ' ' : false;
                        switch (spaceCount) {
                            case 1 -> {
                                curX = colA;
                            }
                            case 2 -> {
                                curY = 212;
                                curX = colB;
                            }
                            case 3 -> {
                                curY = 212;
                                curX = colC;
                            }
                            case 4 -> {
                                curY = 227;
                                curX = colB;
                            }
                            case 5 -> {
                                curY = 227;
                                curX = colC;
                            }
                        }
                        if (hasNewLine) {
                            craftProgress.posX = curX - 10;
                            craftProgress.posY = curY + 10;
                            craftProgress.drawIfVisible(g, 0, 0);
                            g.a(detailColor);
                        }
                    } else {
                        textRenderer.drawGlyph(g, ch, curX, curY);
                        curX += 6;
                    }
                }
                g.a(0x38e301);
                textRenderer.drawChars(g, detailFooter, leftX, 261);
            }
        }
        if (selecting) {
            g.a(cursorImage2, selX, selY, 0);
        }
        if (dialogShown) {
            drawCornerImages(g, messageText, null);
        } else {
            drawCornerImages(g, messageText, footerText);
        }
        // Menu icons are drawn once on the first frame, and again on every frame while a dialog is
        // shown.
        if (!dirty) {
            dirty = true;
            drawMenuIcons(g);
        }
        if (dialogShown) {
            switch (dialogStage) {
            case 3:
            case 4:
                g.a(0xff0000);
                // In stages 3 and 4, two regions get a pulsing red double frame. animTarget cycles
                // from 0 to 3 and insets each side by that amount. With animTarget at 2, the first
                // box sits at y 116 and is 28 high, and the second sits at y 157 and is 133 high.
                int target = animTarget;
                int boxY = animTarget + 114;
                int boxH = 32 - (animTarget << 1);
                g.c(target, boxY, screenWidth - (target << 1) - 1, boxH);
                g.c(target + 1, boxY + 1, screenWidth - (target << 1) - 3, boxH - 2);
                int target2 = animTarget;
                int boxY2 = animTarget + 225 - 70;
                int boxH2 = 137 - (animTarget << 1);
                g.c(target2, boxY2, screenWidth - (target2 << 1) - 1, boxH2);
                g.c(target2 + 1, boxY2 + 1, screenWidth - (target2 << 1) - 3, boxH2 - 2);
                animTarget++;
                if (animTarget > 3) {
                    animTarget = 0;
                }
                break;
            }
            dirty = true;
            drawMenuIcons(g);
        }
    }

    private final void handleKey2(int key) {
        if (actionLocked) {
            handleTutorialKey2(key);
        } else if (inMenu) {
            onNavKey(key);
        } else {
            switch (key) {
                case -7 -> {
                    selecting = false;
                }
                case -6, -5, 53 -> {
                    showItemTip(selectedItem);
                }
                case -4, 54 -> {
                    // Down moves through rows up to maxLevel() - 1. On the last row of column 4 it
                    // scrolls itemList2 instead, stopping once itemCursor + 9 equals the list
                    // length; for example, 12 entries stop at itemCursor 3.
                    int count = maxLevel();
                    if (focusRow < count - 1) {
                        focusRow++;
                        resetDialog();
                    } else if (focusCol == 4 && itemList2 != null && itemList2.length > itemCursor + 9) {
                        itemCursor++;
                        resetDialog();
                    }
                }
                case -3, 52 -> {
                    if (focusRow > 0) {
                        focusRow--;
                        resetDialog();
                    } else if (focusCol == 4 && itemCursor > 0) {
                        itemCursor--;
                        resetDialog();
                    }
                }
                case -2, 56 -> {
                    if (focusCol < 4) {
                        focusCol++;
                        clampLevel();
                        resetDialog();
                    }
                }
                case -1, 50 -> {
                    // Left from column 0 leaves selection mode. Any other column change calls
                    // clampLevel.
                    if (focusCol == 0) {
                        selecting = false;
                        return;
                    }
                    focusCol--;
                    clampLevel();
                    resetDialog();
                }
            }
        }
    }
}
