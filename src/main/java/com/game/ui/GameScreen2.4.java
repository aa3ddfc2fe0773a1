package com.game.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen2 extends Screen implements MissionListener, Runnable {
    int itemCount;
    Image backImage;
    short screenState;
    boolean active;
    int moveStartY;
    int cursorPos;
    int cursor;
    int animFrame2;
    Animation2 cursorSprite;
    int textLength;
    int scriptPos;
    int scriptLen;
    int blinkTick;
    boolean blinkOn;
    public boolean dialogOpen2;
    public boolean finished2;
    Animation2 titleSprite;
    Animation2 hintSprite;
    Animation2 battleMenu;
    Animation2 buttonAltSprite;
    Image iconSheet;
    Image scoreImage;
    Image iconImage;
    int scoreDigitWidth;
    Image healthImage;
    Image manaImage;
    Image xpImage;
    Animation2 menuSprite;
    boolean flagCs;
    Image coinImage;
    Image arrowImage;
    Image nextItemImage;
    Image selectedTabImage;
    Image cursorImage2;
    Image frameImage;
    Image panelImage;
    Image bannerImage;
    Image frameImage2;
    Image rightCapImage;
    Image leftCapImage;
    Image barImage;
    Image hpBarImage;
    Image mpBarImage;
    Image starImage;
    Image heartImage;
    Image gemImage;
    Image keyImage;
    Image shieldImage;
    Image barImage2;
    Image crownImage;
    Image tabBackImage;
    Image frameBox;
    Image footerImage;
    Image cardImage;
    int cardStepX;
    Image cursorImage3;
    int cursorStepY;
    int offsetX;
    char[] scoreLabel;
    char[] levelLabel;
    char[] hpLabel;
    char[] mpLabel;
    char[] expLabel;
    char[] leftCommandText;
    char[] rightCommandText;
    int offsetY;
    char[] defenseLabel;
    char[] speedLabel;
    char[] attackLabel;
    char[] maxMpLabel;
    private int[] effectPos;
    private Image closeImage;
    private Image particleImage;
    private Animation2 panelRight;
    private Animation2 cannonSprite;
    private Image gunImage;
    private int backdropColor;
    private Image buttonImage;
    Animation2 cursor2;
    int[] listItem;
    int anchorY;
    int[] buttonOrderArr;
    boolean flagGo;
    final int maxItems;
    int viewX;
    BitmapFont textRenderer;
    ImageLoader assetLoader2;
    Registry assetLoader;

    private final void drawHud(Graphics gfx) {
        int x = viewX + 20;
        gfx.setColor(3619652);
        gfx.drawRect(x, 64, 86, 85);
        gfx.setColor(0);
        gfx.fillRect(x + 1, 65, 84, 83);
        int offset = -62 - viewX;
        menuSprite.drawIfVisible(gfx, offset, -148);
        gfx.drawImage(frameImage, x, 63, 0);
        gfx.drawImage(panelImage, x - 2, 149 - panelImage.getHeight() + 5, 0);
        gfx.setColor(16644063);
        int colLeft = viewX + 140;
        int colRight = viewX + 235;
        int valLeft = viewX + 140;
        textRenderer.drawChars(gfx, hpLabel, colLeft, 50);
        textRenderer.drawChars(gfx, mpLabel, colLeft, 80);
        textRenderer.drawChars(gfx, expLabel, colLeft, 118);
        textRenderer.drawChars(gfx, defenseLabel, valLeft, 149);
        textRenderer.drawChars(gfx, maxMpLabel, colRight, 149);
        textRenderer.drawChars(gfx, attackLabel, valLeft, 164);
        textRenderer.drawChars(gfx, speedLabel, colRight, 164);
        Hero hero = Platform.hero;
        gfx.setColor(3728388);
        textRenderer.drawNumberAt(gfx, hero.defense, valLeft + 45, 149);
        textRenderer.drawNumberAt(gfx, hero.maxMp, colRight + 45, 149);
        textRenderer.drawNumberAt(gfx, hero.attack, valLeft + 45, 164);
        gfx.setColor(14428435);
        textRenderer.drawNumberAt(gfx, hero.speed, colRight + 45, 164);
        drawGoldBar(gfx, viewX + 130, 111, 168, 74);
        int barX = viewX + 140;
        gfx.setColor(3880522);
        gfx.fillRect(barX, 136, 144, 4);
        gfx.setColor(51150);
        // levelExp must be non-zero. For example, exp 50 of 200 fills 36 of the 144 px.
        gfx.fillRect(barX, 136, hero.exp * 144 / hero.levelExp, 4);
        int iconX = viewX + 15;
        gfx.drawImage(bannerImage, iconX, 222, 0);
        gfx.setColor(16776953);
        int labelX = viewX + 10;
        int valueX = viewX + 66;

        textRenderer.drawChars(gfx, levelLabel, labelX, 159);
        gfx.setColor(16512990);
        textRenderer.drawChars(gfx, scoreLabel, valueX, 159);
        int slotX = viewX + 135;
        int rowHeight = frameImage2.getHeight();
        // buffSlots needs at least four entries. An empty slot still draws its frame and outline.
        Item[] buffs = hero.buffSlots;
        int slotY = 195;
        for (int slot = 0; slot < 4; slot++) {
            gfx.drawImage(frameImage2, slotX, slotY, 0);
            gfx.setColor(3751492);
            int textX = frameImage2.getWidth() + slotX + 2;
            gfx.drawRect(textX, slotY, 129, rowHeight);
            Item item = buffs[slot];
            if (item != null) {
                item.template.drawIfVisible(gfx, slotX + 3, slotY + 4);
                gfx.setColor(16644063);
                BitmapFont font = textRenderer;
                char[] name = item.template.name;
                // Indents the name 3 px inside the outlined box.
                textX += 3;
                font.drawChars(gfx, name, textX, slotY + 6);
            }
            slotY += rowHeight + 2;
        }
        drawCraftCost(gfx, viewX - 40, 258);
        int sliderX = viewX + 130;
        drawSliderBar(gfx, sliderX, 70, hpBarImage, hero.hp, hero.maxHp, 1100, true);
        drawSliderBar(gfx, sliderX, 99, mpBarImage, hero.mp, hero.maxMpCap, 1200, true);
        drawTicker(gfx);
        drawHeader2(gfx);
        // Overlays are drawn last so they sit above the HUD, and only the close button is
        // requested here.
        drawOverlays(gfx, false, true);
    }

    private int computeIndex(int mode, int index, int dx, int dy, int x, int y) {
        int result = 0;
        // The low 16 bits of effectPos[index] hold the frame counter and the bits above hold the
        // mode; the counter is read and advanced by one here.
        int count = (this.effectPos[index] & 0xffff) + 1;
        switch (mode) {
            case 2:
                // Falling effects loop their counter over 0..31. A stored 0x0002001F advances to
                // 32, wraps, and is written back as 0x00020000.
                if (count >= 32) {
                    count = 0;
                }
                int pos = y + dy;
                // Once past the bottom edge, the item respawns at a random x somewhere above the
                // screen, so it falls back in from the top.
                if (pos > this.screenHeight) {
                    x = Platform.random(0, this.screenWidth);
                    pos = Platform.random(-this.screenHeight, 0);
                }
                this.effectPos[index] = 0;
                this.effectPos[index] = count | (mode << 16);
                // Packs x into the high half and the 16-bit position into the low half. For
                // example, x = 40 and pos = 100 give 0x00280064.
                result = (x << 16) | (short) pos;
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                // Modes 4, 5 and 6 reset their counter at a threshold offset by this random value,
                // so neighbouring items drift out of step. Mode 3 is never reset here.
                int limit = Platform.random(0, 10);
                if (mode == 6 && count >= limit + 8) {
                    count = 0;
                }
                if (mode == 4 && count >= limit + 11) {
                    count = 0;
                }
                if (mode == 5) {
                    limit += 12;
                    count = count >= limit ? 0 : count;
                }
                pos = y - dy;
                // Rising effects respawn below the screen, between one and two screen heights
                // down, once they pass the top edge.
                if (pos < 0) {
                    x = Platform.random(0, this.screenWidth);
                    pos = Platform.random(this.screenHeight, this.screenHeight << 1);
                }
                this.effectPos[index] = 0;
                this.effectPos[index] = count | (mode << 16);
                result = (x << 16) | (short) pos;
                break;
            // Mode 8 moves horizontally and keeps its y unless it respawns. Its counter in
            // effectPos is left untouched.
            case 8:
                pos = x + dx;
                if (pos > this.screenHeight + this.particleImage.getWidth() && dx > 0) {
                    pos = Platform.random(-(this.screenWidth << 1), -(this.screenWidth >> 1));
                    y = Platform.random(this.particleImage.getHeight(), this.screenHeight - (this.particleImage.getHeight() << 1));
                }
                if (pos < -this.particleImage.getWidth() && dx < 0) {
                    pos = Platform.random(this.screenWidth >> 1, this.screenWidth << 1);
                    y = Platform.random(this.particleImage.getHeight(), this.screenHeight - (this.particleImage.getHeight() << 1));
                }
                result = (pos << 16) | (short) y;
                break;
        }
        return result;
    }

    private final int drawSliderBar(Graphics gfx, int x, int y, Image barImg, int value, int max, int total,
                                    boolean withCap) {
        // The bar length scales with max against total. For example, a 200 px bar image with max
        // 550 and total 1100 gives 100 px. Lengths below 30 px are raised to 30.
        int barW = barImage.getWidth() * max / total;
        if (barW < 30) {
            barW = 30;
        }
        // max must be non-zero. For example, value 40, barW 100 and max 160 give a 25 px fill.
        int fillW = value * barW / max;
        int startX = rightCapImage.getWidth() + x - 4;
        if (!withCap) {
            startX = leftCapImage.getWidth() + x - 2;
        }
        DrawUtil.drawRegion(gfx, barImage, startX, y + 2, 0, 0, barW, barImage.getHeight());
        gfx.setColor(5915944);
        gfx.drawLine(startX, y + 1, startX + barW, y + 1);
        gfx.setColor(0);
        gfx.drawLine(startX, y + 2, startX + barW, y + 2);
        gfx.drawLine(startX, y + 7, startX + barW, y + 7);
        gfx.setColor(16110186);
        gfx.drawLine(startX, y + 8, startX + barW, y + 8);
        DrawUtil.drawRegion(gfx, barImg, startX, y + 3, 0, 0, fillW, barImg.getHeight());
        if (withCap) {
            gfx.drawImage(leftCapImage, startX + barW - 3, y, 0);
            gfx.drawImage(rightCapImage, x, y, 0);
        } else {
            DrawUtil.drawTransformed(gfx, leftCapImage, 0, 0, leftCapImage.getWidth(),
                    leftCapImage.getHeight(), 2, x, y, 0);
            DrawUtil.drawTransformed(gfx, rightCapImage, 0, 0, rightCapImage.getWidth(),
                    rightCapImage.getHeight(), 2, startX + barW - 3, y, 0);
        }
        // Returns the x just past the bar's right end.
        return startX + barW;
    }

    private final void applyGameEvent(Item item) {
        // Acts only when at least one of the first two order slots is set. Slot 2 records which of
        // the templates 122, 123 and 124 was applied last, as 1, 2 or 3.
        if (this.buttonOrderArr[0] != 0 || this.buttonOrderArr[1] != 0) {
            switch (item.getTemplateId()) {
                case 122:
                    // Repeating the template already recorded in slot 2 changes nothing.
                    if (this.buttonOrderArr[2] != 1) {
                        this.buttonOrderArr[2] = 1;
                        if (this.buttonOrderArr[0] == 0) {
                            this.buttonOrderArr[1] = 2;
                            break;
                        }
                        this.buttonOrderArr[0] = 2;
                        this.buttonOrderArr[1] = 3;
                    }
                    break;
                case 123:
                    if (this.buttonOrderArr[2] != 2) {
                        this.buttonOrderArr[2] = 2;
                        if (this.buttonOrderArr[0] == 0) {
                            this.buttonOrderArr[1] = 1;
                            break;
                        }
                        this.buttonOrderArr[0] = 3;
                        this.buttonOrderArr[1] = 1;
                    }
                    break;
                case 124:
                    if (this.buttonOrderArr[2] != 3) {
                        this.buttonOrderArr[0] = 1;
                        this.buttonOrderArr[1] = 2;
                        this.buttonOrderArr[2] = 3;
                    }
                    break;
            }
        }
    }

    private final void drawHeader(Graphics gfx, int y) {
        gfx.setColor(16445858);
        int x = viewX + 60;
        textRenderer.drawNumberAt(gfx, Platform.hero.totalDamage, x, y);
        DrawUtil.drawRegion(gfx, Frame.icons, x - 20, y, 96, 80, 16, 16);
    }

    private void drawBackdrop(Graphics graphics, int x, int y) {
        // While a dialog is open or the screen is finished, a flat colour replaces the menu. The
        // fill reaches 20 px past every edge to cover shifted drawing.
        if (this.finished2 || this.dialogOpen2) {
            graphics.setColor(backdropColor);
            graphics.fillRect(-20, -20, this.screenWidth + 40, this.screenHeight + 40);
            return;
        }
        Platform.menu.draw(graphics, x, y);
    }

    private void drawPointer(Graphics graphics, int x, int y, int frame) {
        // The pointer is drawn relative to the current scroll offsets.
        x -= this.offsetX;
        y -= this.offsetY;
        graphics.setColor(65280);
        cursorSprite.frames.draw(graphics, 0, frame, x, y, cursorSprite);
    }

    private void drawSlotItem(Graphics gfx, int mode, int index, int x, int y) {
        int value = this.effectPos[index] & 0xffff;
        switch (mode) {
            case 2:
                cannonSprite.frames.draw(gfx, 0, value, x, y, cannonSprite);
                break;
            case 3:
                // Each phase lasts two counter ticks. Phases 6 and 7 draw nothing, so the glint
                // shows for 12 ticks out of every 16. For example, value 5 gives phase 2, a 11x11
                // region at (0,0).
                int phase = value >> 1 & 7;
                if (phase < 6) {
                    int[] sizes = {3, 7, 11, 11, 7, 3};
                    DrawUtil.drawRegion(gfx, gunImage, x, y, (new int[]{7, 0, 0, 0, 0, 7})[phase],
                            (new int[]{11, 11, 0, 0, 11, 11})[phase], sizes[phase], sizes[phase]);
                }
                break;
            case 4:
                // Drawing stops once the counter passes the row's frame count, until computeIndex
                // resets the counter.
                if (value < panelRight.frames.getFrameCount(0)) {
                    panelRight.frames.draw(gfx, 0, value, x, y, panelRight);
                }
                break;
            case 5:
                if (value < panelRight.frames.getFrameCount(1)) {
                    panelRight.frames.draw(gfx, 1, value, x, y, panelRight);
                }
                break;
            case 6:
                if (value < panelRight.frames.getFrameCount(2)) {
                    panelRight.frames.draw(gfx, 2, value, x, y, panelRight);
                }
                break;
            case 8:
                gfx.drawImage(particleImage, x, y, 0);
                break;
        }
    }

    private void drawScrollbar(Graphics gfx, int x, int y, int h, int count, int pos) {
        int top = y + 7 + 2;
        int trackH = h - 14 - 4;
        int barX = x + 1;
        // total (pos) must not be 1. For example, h = 100 gives top = y + 9 and trackH = 82, so
        // the thumb moves over 75 px; count 2 of 5 places it 37 px down.
        int thumbY = top + 1 + (trackH - 5 - 2) * count / (pos - 1);
        // Vertices of two triangles: an up arrow at the top of the track and a down arrow at the
        // bottom.
        int[] points = {x + 3, y, x, y + 7, x + 7, y + 7, x + 3, y + h - 2, x, y - 7 + h, x + 7, y - 7 + h};
        gfx.setColor(3026478);
        gfx.fillRect(x, top, 7, trackH);
        gfx.drawLine(points[0], points[1], points[2], points[3]);
        gfx.drawLine(points[0], points[1], points[4], points[5]);
        gfx.drawLine(points[2], points[3], points[4], points[5]);
        gfx.drawLine(points[6], points[7], points[8], points[9]);
        gfx.drawLine(points[6], points[7], points[10], points[11]);
        gfx.drawLine(points[8], points[9], points[10], points[11]);
        gfx.setColor(0);
        gfx.fillRect(x + 1, top + 1, 5, trackH - 2);
        gfx.setColor(10792144);
        gfx.fillRect(barX, thumbY, 5, 5);
    }

    private void drawNumber(Graphics graphics, int number, Image image, int digitWidth, int rightX, int y) {
        int drawX = rightX - digitWidth;
        int digitHeight = image.getHeight();
        // Zero is drawn separately, because the loop below would draw no digit for it.
        if (number == 0) {
            DrawUtil.drawRegion(graphics, image, drawX, y, 0, 0, digitWidth, digitHeight);
        } else {
            int digits = 0;
            while (number != 0) {
                // Digits are drawn right to left, least significant first, from a strip where
                // digit d starts at d * digitWidth. The value is expected to be non-negative.
                // Digits are 3 px apart.
                DrawUtil.drawRegion(graphics, image, drawX, y, digitWidth * (number % 10), 0, digitWidth, digitHeight);
                number /= 10;
                drawX -= digitWidth + 3;
                digits++;
            }
        }
    }

    private void drawNumberSpaced(Graphics graphics, int number, Image image, int digitWidth, int digitHeight, int spacing, int rightX, int y) {
        int drawX = rightX - digitWidth;
        if (number == 0) {
            DrawUtil.drawRegion(graphics, image, drawX, y, 0, 0, digitWidth, digitHeight);
        } else {
            int digits = 0;
            while (number != 0) {
                DrawUtil.drawRegion(graphics, image, drawX, y, digitWidth * (number % 10), 0, digitWidth, digitHeight);
                number /= 10;
                // Same layout as drawNumber, but with a caller-given digit height and gap.
                drawX -= digitWidth + spacing;
                digits++;
            }
        }
    }

    private final void drawOverlays(Graphics gfx, boolean top, boolean bottom) {
        // Only rightText decides whether the button and close icon are drawn; leftText has no
        // effect on the drawing.
        drawCornerImages(gfx, top ? leftCommandText : null, bottom ? rightCommandText : null);
    }

    private void drawTypedText(Graphics graphics, char[] data, int speed, int yOffset) {
        int lineLimit = this.screenWidth - 40;
        int lineH = 21;
        int i = lineH;
        int lines = 0;
        int j = this.scriptPos;
        // The first pass measures the height of the current page. It starts at one line, adds a
        // line for every '&' and for every wrap past lineLimit, and stops at '$'.
        int length = data.length;
        char ch;
        int w;

        // Measure the height of the current page, up to '$'
        for (; j < length; j++) {
            ch = data[j];
            if (ch == '&') {
                i += 21;
            } else if (ch == '$') {
                break;
            } else {
                w = this.textRenderer.getCharWidth(ch);
                if (lines + w > lineLimit) {
                    i += 21;
                    lines = w;
                } else {
                    lines += w;
                }
            }
        }

        // Centres the measured page vertically, then shifts it up by yOffset.
        int centerY = ((this.screenHeight - i) >> 1) - yOffset;

        // drawY is the horizontal pen position despite its name; centerY is the line's vertical
        // position.
        int drawY = 20;
        int cumulativeW = 0;
        // Draws scriptLen + 1 characters starting at scriptPos, so scriptPos + scriptLen must stay
        // inside data.
        for (i = 0; i <= this.scriptLen; i++) {
            ch = data[this.scriptPos + i];
            if (ch == '&') {
                drawY = 20;
                centerY += 26;
                cumulativeW = 0;
            } else if (ch == '$') {

            } else {
                w = this.textRenderer.getCharWidth(ch);
                if (cumulativeW + w > lineLimit) {
                    drawY = 20;
                    centerY += 26;
                    cumulativeW = w;
                } else {
                    cumulativeW += w;
                }

                this.textRenderer.drawOutlinedGlyph(graphics, ch, drawY, centerY, this.textLength, 0);
                drawY += this.textRenderer.getCharWidth(ch);
            }
        }
        // The reveal advances only once every `speed` calls. For example, with speed 3 one more
        // character appears every third frame.
        this.blinkTick++;
        if (this.blinkTick < speed) {
            return;
        }
        this.blinkTick = 0;
        if (this.scriptPos + this.scriptLen < data.length - 1) {
            // Reveal stops at '$', so a page ends there. A run of '&' is skipped in one step, so
            // no frame is spent on an empty break.
            if (data[this.scriptPos + this.scriptLen] != '$') {
                int nextIndex = this.scriptPos + this.scriptLen + 1;
                while (data[nextIndex] == '&' && (nextIndex = nextIndex + 1) < data.length) {
                }
                this.scriptLen = nextIndex - this.scriptPos;
            }
        }
    }

    private final void drawCornerImages(Graphics gfx, char[] leftText, char[] rightText) {
        if (rightText != null) {
            DrawUtil.drawTransformed(gfx, buttonImage, 0, 0, buttonImage.getWidth(), buttonImage.getHeight(),
                    2, this.screenWidth - buttonImage.getWidth() - 10, 10, 0);
            DrawUtil.drawRegion(gfx, closeImage, this.screenWidth - closeImage.getWidth() - 26, 16, 0,
                    0, closeImage.getWidth(), closeImage.getHeight());
        }
    }

    // Draws the tab strip and highlights the selected tab.
    private final void drawTabs(Graphics gfx, int[] tabs, int selected) {
        // Subtraction binds tighter than the shift, so this centres frameBox: (screenWidth -
        // width) / 2.
        this.viewX = this.screenWidth - frameBox.getWidth() >> 1;
        DrawUtil.setBackground(gfx, 0);
        gfx.drawImage(frameBox, this.viewX + 0, 5, 0);
        int firstX = this.viewX + 25;
        gfx.drawImage(tabBackImage, firstX, 15, 0);
        gfx.drawImage(tabBackImage, firstX, tabBackImage.getHeight() + 15, 0);
        gfx.drawImage(tabBackImage, firstX, (tabBackImage.getHeight() << 1) + 15, 0);
        gfx.drawImage(footerImage, this.viewX + 0, this.screenHeight - footerImage.getHeight(), 0);
        gfx.setColor(0);
        gfx.fillRect(0, this.viewX + this.screenHeight - 20, this.screenWidth, 20);
        int cursorX = this.viewX + 1;
        // Sprite-sheet offsets start at the row for tabs[0] and step one cell per tab. This
        // assumes the tabs are consecutive ids.
        int offX = tabs[0] * cardStepX;
        int offY = tabs[0] * cursorStepY;
        int selW = cursorImage3.getWidth();
        int tabW = nextItemImage.getWidth();
        int selLeft = this.viewX + 0;
        int count = tabs.length;
        for (int i = 0; i < count; i++) {
            int tx = cursorX + 2;
            if (tabs[i] == selected) {
                gfx.drawImage(selectedTabImage, tx, 22, 0);
                DrawUtil.drawRegion(gfx, cursorImage3, tx + 9, 29, 0, offY, selW, cursorStepY);
                if (!this.flagGo) {
                    gfx.drawImage(cursorImage2, tx + 32, 37, 0);
                }
                cursorX = selectedTabImage.getWidth() + tx;
                // Remembers where the selected tab starts so the underline can leave a gap over
                // it. If no tab matches, the gap starts at viewX.
                selLeft = tx;
            } else {
                gfx.drawImage(nextItemImage, tx, 25, 0);
                DrawUtil.drawRegion(gfx, cardImage, tx + 10, 27, 0, offX, selW, cardStepX);
                cursorX = tx + tabW;
            }
            offX += cardStepX;
            offY += cursorStepY;
        }
        gfx.setColor(15850876);
        gfx.drawLine(0, 45, selLeft, 45);
        gfx.drawLine(selLeft + selectedTabImage.getWidth(), 45, this.screenWidth, 45);
    }

    private void initSprites() {
        this.cursor2 = new Animation2();
        this.assetLoader.loadAnimation((short) 63, this.cursor2);
        this.cursor2.rewind();
        // buttonOrderArr is created here, so initSprites must run before applyGameEvent or
        // playComboEffect.
        this.buttonOrderArr = new int[3];
        this.titleSprite = new Animation2();
        this.assetLoader.loadAnimation((short) 38, this.titleSprite);
        this.titleSprite.reset();
        this.hintSprite = new Animation2();
        this.assetLoader.loadAnimation((short) 36, this.hintSprite);
        this.hintSprite.reset();
        this.hintSprite.posX = 25;
        this.hintSprite.posY = 115;
        this.battleMenu = new Animation2();
        this.assetLoader.loadAnimation((short) 39, this.battleMenu);
        this.iconSheet = this.assetLoader2.loadImage((short) 297);
        int x = (this.screenWidth >> 1) - 40;
        // iconSheet has to be loaded before this line, because both battle-menu sprites sit on the
        // bottom edge at its height.
        int y = this.screenHeight - this.iconSheet.getHeight();
        this.battleMenu.rewind();
        this.battleMenu.posX = x;
        this.battleMenu.posY = y;
        this.buttonAltSprite = new Animation2();
        this.assetLoader.loadAnimation((short) 37, this.buttonAltSprite);
        this.buttonAltSprite.posX = x;
        this.buttonAltSprite.posY = y;
        this.scoreImage = this.assetLoader2.loadImage((short) 112);
        // The score image is a strip of ten equal digit cells, so one cell is a tenth of its
        // width.
        this.scoreDigitWidth = this.scoreImage.getWidth() / 10;
        this.iconImage = this.assetLoader2.loadImage((short) 86);
        this.healthImage = this.assetLoader2.loadImage((short) 113);
        this.manaImage = this.assetLoader2.loadImage((short) 114);
        this.xpImage = this.assetLoader2.loadImage((short) 115);
        this.coinImage = this.assetLoader2.loadImage((short) 276);
        this.arrowImage = this.assetLoader2.loadImage((short) 116);
        this.starImage = this.assetLoader2.loadImage((short) 275);
        this.heartImage = this.assetLoader2.loadImage((short) 277);
        this.gemImage = this.assetLoader2.loadImage((short) 279);
        this.keyImage = this.assetLoader2.loadImage((short) 268);
        this.shieldImage = this.assetLoader2.loadImage((short) 276);
        this.barImage2 = this.assetLoader2.loadImage((short) 278);
        this.crownImage = this.assetLoader2.loadImage((short) 286);
    }

    private final void playComboEffect() {
        // Maps the code recorded by applyGameEvent back to its template: 1 to 122, 2 to 123, 3 to
        // 124. A value of 0 means nothing is equipped.
        if (this.buttonOrderArr[2] != 0) {
            switch (this.buttonOrderArr[2]) {
                case 1:
                    equipSkill((short) 122);
                    break;
                case 2:
                    equipSkill((short) 123);
                    break;
                case 3:
                    equipSkill((short) 124);
                    break;
            }
        }
    }

}
