/*
 * Runs a modal box over the game in four modes: a message closed by a key or tap, an info message
 * that closes itself, a yes/no confirm, and a titled list menu. It also draws the volume bars and
 * the save-slot menus. Each show method fills text, segments and colors, measures them with
 * layoutText or layoutList, and sets opening so that draw first grows an empty frame through
 * drawOpening and shows the content afterwards. update polls the controller and feeds key codes to
 * onKeyPressed, which ignores input while opening or within 2000 ms of lastTime. onTouch routes
 * taps to the same handlers, and a close sends the result to the callback.
 */
package com.game.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏内的模态消息框。
 * <p>
 * 支持普通消息、自动关闭的信息、确认对话框和列表菜单几种模式，
 * 由 {@link #MODE_NONE} 到 {@link #MODE_LIST} 的常量表示。
 * </p>
 */
public class MessageBox
{
    // ── 模式常量 ──
    final int MODE_NONE;
    /**
     * The switches in draw, onKeyPressed and onTouch test the literals 1 to 4, so these values
     * must stay in step with those cases.
     */
    final int MODE_MESSAGE;
    final int MODE_TEXT;
    final int MODE_CONFIRM;
    final int MODE_LIST;
    /**
     * Holds one of the MODE_* values; MODE_NONE makes draw do nothing and isActive return false.
     */
    int mode;
    /**
     * -1 means no key is required. A value of 0 to 9 is the digit that ends a timed message, and
     * while it is set draw also animates menu under the box.
     */
    int closeKey;
    int counter;
    /**
     * True while the frame is still growing; key and touch input are ignored and no text is drawn
     * until drawOpening clears it.
     */
    boolean opening;
    /**
     * Current height in px of the growing frame; it restarts at 5 for each show and rises by 20
     * per drawn frame.
     */
    int animStep;

    final int PADDING = 20;
    final int BORDER = 2;
    final int SPACING = 3;
    final int ICON_SIZE = 8;
    final int MARGIN = 4;
    /**
     * Confirm selection: true highlights the top row, false the bottom row.
     */
    boolean choiceYes;
    /**
     * Lifts the message box and its text by this many px; only drawMessage applies it.
     */
    int offsetY;

    // ── 渲染状态 ──
    final int ROW_LIMIT = 5;
    /**
     * Parallel to segments: the stored color of each run. drawText turns 16777215 into one drawing
     * color and any other value into a second.
     */
    int[] colors;
    /**
     * In message modes, consecutive character counts, one per color run, counting '&' as well;
     * their sum must reach text.length or drawText reads past the array. In list mode, each entry
     * packs pixel width in the high 16 bits and character count in the low 16 bits.
     */
    int[] segments;
    /**
     * Pixel size of the laid-out text block, with 21 px per line; the box sizes and tap areas are
     * derived from these.
     */
    int width;
    int height;
    /**
     * Top-left corner of the list box, centered by showTitledList.
     */
    int left;
    int top;
    /**
     * Characters to show; '&' forces a line break and is never drawn.
     */
    char[] text;
    /**
     * Time of the last show; keys are ignored for 2000 ms after it, and an info message closes
     * 2000 ms after it.
     */
    long lastTime;
    /**
     * Index of the highlighted list row, kept between 0 and the entry count minus 1.
     */
    int selected;
    /**
     * Frames drawn since showPlainMessage reset it; confirm by key or tap waits until it passes 5.
     */
    int tickCount;
    char title[];
    /**
     * Two description lines per save slot, at 2*slot and 2*slot+1; a null first line marks the
     * slot empty.
     */
    char[][] saveDescs;
    // Drawn and stepped under a timed message.
    Animation2 menu;
    /**
     * When false, drawText centers each line on the screen instead of starting it at the given x.
     */
    static boolean leftAligned = true;
    BitmapFont font;
    Engine sound;
    char[] volumeLabel;
    char[] emptyLabel;
    char[] titleLabel;
    MissionListener callback;
    // Set by showWithWidth while it lays out: lines then wrap at this width instead of the screen-wide one.
    int wrapWidth;

    /**
     * The MODE_* finals are assigned here. The three labels are looked up once by id, and
     * saveDescs is bound to the shared array.
     */
    public MessageBox() {
        this.MODE_NONE = 0;
        this.MODE_MESSAGE = 1;
        this.MODE_TEXT = 2;
        this.MODE_CONFIRM = 3;
        this.MODE_LIST = 4;
        this.mode = this.MODE_NONE;
        this.closeKey = -1;
        this.counter = 0;
        this.opening = false;
        this.animStep = 0;
        this.choiceYes = true;
        this.offsetY = 0;
        this.font = BitmapFont.getInstance();
        this.sound = Engine.getInstance();
        final StringTable table = StringTable.getInstance();
        this.volumeLabel = table.get((short)71);
        this.emptyLabel = table.get((short)66);
        this.titleLabel = table.get((short)143);
        this.initSaveDescs();
    }
    
    /**
     * Builds the colored text for a gained item of frame type 3. Ids 118, 119 and 121 pick skill
     * indices 7, 6 and 8 and append extra lines naming that skill, and any other id keeps skill 0
     * and the short form. The segment counts are character counts of the appended literals, so any
     * change to a literal needs the counts changed too.
     */
    private void setItemInfo(final Frame frame) {
        int skill = 0;
        switch (frame.id) {
            case 118: {
                skill = 7;
                break;
            }
            case 119: {
                skill = 6;
                break;
            }
            case 121: {
                skill = 8;
                break;
            }
        }
        final StringBuffer sb = new StringBuffer();
        sb.append("\u83b7\u5f97\u65b0\u6cd5\u5b9d\u2014\u2014");
        sb.append(frame.name);
        sb.append("&");
        sb.append(frame.description);
        if (skill == 0) {
            // Five runs: 2, 3 and 2 cover the seven-character prefix, then the name, then the
            // description plus the '&' before it. The colors alternate between the two values.
            this.segments = new int[] { 2, 3, 2, frame.name.length, frame.description.length + 1 };
            this.colors = new int[] { 16777215, 16711680, 16777215, 16711680, 16777215 };
            this.text = sb.toString().toCharArray();
        }
        else {
            // The description run takes 4 extra characters: the '&' before the description and the
            // first three of the appended literal. The fixed counts that follow split the rest of
            // that literal and the skill name into alternating runs.
            this.segments = new int[] { 2, 3, 2, frame.name.length, frame.description.length + 4, 3, 1, Hero.SKILL_NAMES[skill].length(), 28, 2, 4, 16, 8 };
            this.colors = new int[] { 16777215, 16711680, 16777215, 16711680, 16777215, 16711680, 16777215, 16711680, 16777215, 16711680, 16777215, 16711680, 16777215 };
            sb.append("&\u4e60\u5f97\u7ec8\u7ed3\u6280\uff1a").append(Hero.SKILL_NAMES[skill]).append("\uff08\u9700\u88c5\u5907\u6b64\u6cd5\u5b9d\u624d\u80fd\u4f7f\u7528\uff09\uff0c\u540c\u65f6\u5f00\u542f\u65b0\u6280\u80fd\u3002&\u654c\u4eba\u5934\u4e0a\u51fa\u73b03\u952e\u63d0\u793a\u65f6\uff0c\u89e6\u6478\u5c4f\u5e55\u53f3\u4e0b\u89d2\u76f8\u5e94\u56fe\u6807\u53ef\u4ee5\u53d1\u51fa\u7ec8\u7ed3\u6280\u3002");
            this.text = sb.toString().toCharArray();
        }
    }
    
    /**
     * Walks text one character at a time. When the current line is used up, it counts how many
     * following characters fit within width, stopping at '&' unless the line is still empty. Each
     * line then starts at startX, or centered when leftAligned is false. segmentPos counts every
     * character, '&' included, to move to the next color run. After a line's last glyph, y moves
     * down 21 px. Example: "AB&C" draws A and B, drops 21 px, skips '&' while measuring, then
     * draws C.
     */
    private void drawText(final Graphics g, final int startX, int y) {
        int segment = 0;
        if (this.segments != null && this.text != null && this.colors != null) {
            int color = this.colors[0] == 16777215 ? 4208452 : 16267311;
            int segmentLength = this.segments[0];
            int segmentPos = 0;
            int lineDrawn = 0;
            int x = 0;
            final int length = this.text.length;
            int lineChars = 0;
            for (int j = 0; j < length; ++j) {
                // 新起一行：统计本行能放下的字符数和行宽
                if (lineDrawn >= lineChars) {
                    int lineWidth = 0;
                    lineChars = 0;
                    for (int k = j; k < length; ++k) {
                        final char next = this.text[k];
                        if (next == '&') {
                            if (lineChars != 0) {
                                break;
                            }
                        }
                        else {
                            final int charWidth = this.font.getCharWidth(next);
                            if (lineWidth + charWidth > this.width) {
                                break;
                            }
                            lineWidth += charWidth;
                            ++lineChars;
                        }
                    }
                    // Centering uses the whole screen width, not the box, so it matches the
                    // centered box only because the box is itself centered.
                    x = leftAligned ? startX : (Screen.width - lineWidth >> 1);
                    lineDrawn = 0;
                }
                // Run changes are checked before the character is read, so a zero-length run is
                // passed over on the next character; a run of 0 followed by more text uses the
                // following entry.
                if (segmentPos >= segmentLength) {
                    ++segment;
                    segmentLength = this.segments[segment];
                    segmentPos = 0;
                    if (this.colors[segment] == 16777215) {
                        color = 4208452;
                    }
                    else {
                        color = 16267311;
                    }
                }
                final char c = this.text[j];
                ++segmentPos;
                if (c != '&') {
                    this.font.drawOutlinedGlyph(g, c, x, y, color, 16775912);
                    x += this.font.getCharWidth(c);
                    ++lineDrawn;
                    if (lineDrawn >= lineChars) {
                        y += 21;
                    }
                }
            }
        }
    }
    
    /**
     * Draws three nested 1 px outlines, fills the inside, and adds the shared backImage at all
     * four corners. The corner art appears only when h is at least twice the image height, so the
     * small frames of the opening animation show no corners.
     */
    public static void drawFrame(final Graphics g, final int x, final int y, final int w, final int h) {
        g.setColor(0);
        g.drawRect(x, y, w, h);
        g.setColor(9395514);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(2103569);
        g.drawRect(x + 2, y + 2, w - 4, h - 4);
        g.setColor(13289396);
        g.fillRect(x + 3, y + 3, w - 5, h - 5);
        final Image backImage = Game.screen.backImage;
        final int imageWidth = backImage.getWidth();
        final int imageHeight = backImage.getHeight();
        if (h >= imageHeight << 1) {
            // Anchor 36 is BOTTOM|LEFT and 20, 24 and 40 are TOP|LEFT, TOP|RIGHT and BOTTOM|RIGHT.
            // With the transform codes, one image serves all four corners.
            g.drawImage(backImage, x, y + h, 36);
            DrawUtil.drawRegion(g, backImage, 0, 0, imageWidth, imageHeight, 5, x, y, 20);
            DrawUtil.drawRegion(g, backImage, 0, 0, imageWidth, imageHeight, 3, x + w, y, 24);
            DrawUtil.drawRegion(g, backImage, 0, 0, imageWidth, imageHeight, 2, x + w, y + h, 40);
        }
    }
    
    /**
     * Fire keys (-5 or '5') end the list and hand the selected index to the script player. Down
     * (-2 or '8') and up (-1 or '2') move the highlight without wrapping. This path clears the
     * state itself rather than calling close(), so the teach-mode handling there does not run for
     * lists.
     */
    private final void handleListKey(final int key) {
        switch (key) {
            case -5:
            case 53: {
                this.mode = this.MODE_NONE;
                this.text = null;
                this.segments = null;
                this.colors = null;
                if (this.callback != null) {
                    final ScriptPlayer player = this.callback.getState();
                    if (player != null) {
                        player.onCallback(this.selected, 0, null);
                        break;
                    }
                    break;
                }
                break;
            }
            case -2:
            case 56: {
                // For a list, segments holds one packed entry per row, so its length is the row
                // count.
                if (this.selected < this.segments.length - 1) {
                    ++this.selected;
                    break;
                }
                break;
            }
            case -1:
            case 50: {
                if (this.selected > 0) {
                    --this.selected;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Builds the text for a gained weapon of frame type 4. Ids 122 to 124 pick skill indices 14 to
     * 16, and any other id leaves index 0 in the lookup. Every run count except the name and skill
     * name is fixed to the literal lengths, so those literals and counts must change together.
     */
    private void setWeaponInfo(final Frame frame) {
        int skill = 0;
        switch (frame.id) {
            case 122: {
                skill = 14;
                break;
            }
            case 123: {
                skill = 15;
                break;
            }
            case 124: {
                skill = 16;
                break;
            }
        }
        final StringBuffer sb = new StringBuffer();
        sb.append("\u83b7\u5f97\u65b0\u795e\u5668\u2014\u2014").append(frame.name);
        this.segments = new int[] { 2, 3, 2, frame.name.length, 3, 3, 1, Hero.SKILL_NAMES[skill].length(), 22, 21, 9, 21, 4 };
        this.colors = new int[] { 16777215, 16711680, 16777215, 16711680, 16777215, 16711680, 16777215, 16711680, 16777215, 16711680, 16777215, 16711680, 16777215 };
        sb.append("&\u4e60\u5f97\u5fc5\u6740\u6280\uff1a").append(Hero.SKILL_NAMES[skill]).append("\uff08\u9700\u88c5\u5907\u6b64\u795e\u5668\u624d\u80fd\u4f7f\u7528\uff09\uff0c\u540c\u65f6\u5f00\u542f\u65b0\u6280\u80fd\u3002&\u89e6\u6478\u5c4f\u5e55\u4e0b\u65b97\u952e\u5207\u6362\u795e\u5668\uff0c\u795e\u529b\u503c\u6ee1\u540e\u89e6\u6478\u5c4f\u5e55\u4e0a9\u952e\u4f7f\u7528\u5fc5\u6740\u6280\u3002");
        this.text = sb.toString().toCharArray();
    }
    
    /**
     * Centers the text block on the screen and surrounds it with a box 13 px wider on each side
     * and 7 px taller above and below, both lifted by offsetY. While opening, only the growing
     * frame is drawn. debugStage records how far the draw got, for diagnosis.
     */
    private void drawMessage(final Graphics g) {
        GameScreen2.debugStage = 103;
        ++this.tickCount;
        final int textX = Screen.width - this.width >> 1;
        int textY = Screen.height - this.height >> 1;
        final int boxX = textX - 13;
        final int boxY = textY - 7;
        final int boxWidth = this.width + 26;
        final int boxHeight = this.height + 14;
        GameScreen2.debugStage = 104;
        if (this.opening) {
            GameScreen2.debugStage = 105;
            this.drawOpening(g, boxX, boxY - this.offsetY, boxWidth, boxHeight);
            GameScreen2.debugStage = 106;
        }
        else {
            GameScreen2.debugStage = 107;
            drawFrame(g, boxX, boxY - this.offsetY, boxWidth, boxHeight);
            GameScreen2.debugStage = 108;
            // The 2 px shift applies only to the text, lowering it inside the box.
            textY += 2;
            this.drawText(g, textX, textY - this.offsetY);
            GameScreen2.debugStage = 109;
        }
    }
    
    /**
     * Draws a frame of height animStep, vertically centered in the final box, then grows it by 20
     * px. Once animStep reaches h, it resets to 5 and clears opening, so the next draw shows
     * content. Example with h = 100: frames of 5, 25, 45, 65 and 85 px, after which opening is
     * false.
     */
    private final void drawOpening(final Graphics g, final int x, final int y, final int w, final int h) {
        if (this.opening) {
            GameScreen2.debugStage = 107;
            drawFrame(g, x, (h - this.animStep >> 1) + y, w, this.animStep);
            GameScreen2.debugStage = 108;
            this.animStep += 20;
            GameScreen2.debugStage = 109;
            if (this.animStep >= h) {
                this.animStep = 5;
                this.opening = false;
            }
            GameScreen2.debugStage = 110;
        }
    }
    
    /**
     * Treats the whole text as one run of the given color, starts the opening animation, measures
     * the text, and stamps lastTime so keys wait 2000 ms.
     */
    private void setText(final char[] text, final int color) {
        this.animStep = 5;
        this.opening = true;
        this.text = text;
        this.segments = new int[1];
        this.segments[0] = text.length;
        this.colors = new int[1];
        this.colors[0] = color;
        this.layoutText();
        this.lastTime = GameCanvas.lastUpdateTime;
    }
    
    private final boolean handleMessageTap(final int x, final int y) {
        // Taps within the first 6 panel frames are ignored, and (-1, -1) means no position. The
        // tap feeds -5 into the screen's keys instead of closing directly.
        if (!this.opening && this.tickCount > 5 && x != -1 && y != -1) {
            Game.screen.keys.pressKey(-5);
            return true;
        }
        return false;
    }
    
    private final void handleMessageKey(final int key) {
        // Confirm closes only after more than 5 panel frames. close() does nothing while
        // closeKey is set, so a timed message ends only through the matching digit key below.
        if (!this.opening && this.tickCount > 5 && (key == -5 || key == 53)) {
            this.close();
        }
        // Digit key codes start at 48 for '0', so closeKey 3 matches key 51.
        if (this.closeKey >= 0 && key - 48 == this.closeKey) {
            this.closeKey = -1;
            this.mode = this.MODE_NONE;
            this.text = null;
            this.segments = null;
            this.colors = null;
            if (this.callback != null) {
                final ScriptPlayer player = this.callback.getState();
                if (player != null) {
                    player.onCallback(0, 0, null);
                }
            }
        }
    }
    
    /**
     * Lays out the text with two 21 px answer rows below it. The vertical centering subtracts the
     * 42 px of rows, and the box adds them plus 2 px. The highlighted row is filled first, then
     * each single-glyph answer is centered on the screen.
     */
    private void drawConfirm(final Graphics g) {
        final int textX = Screen.width - this.width >> 1;
        final int textY = Screen.height - this.height - 42 >> 1;
        final int boxX = textX - 11;
        final int boxY = textY - 7;
        final int boxWidth = this.width + 22;
        final int boxHeight = this.height + 14 + 42 + 2;
        if (this.opening) {
            this.drawOpening(g, boxX, boxY, boxWidth, boxHeight);
        }
        else {
            drawFrame(g, boxX, boxY, boxWidth, boxHeight);
            this.drawText(g, textX, textY);
            g.setColor(4208452);
            int rowY = textY + this.height;
            final int rowWidth = this.width + 16;
            if (this.choiceYes) {
                g.setColor(13285457);
                g.fillRect(boxX + 3, rowY, rowWidth, 21);
                g.setColor(4208452);
            }
            final char yes = '\u662f';
            this.font.drawGlyph(g, yes, Screen.width - this.font.getCharWidth(yes) >> 1, rowY + 1);
            rowY += 21;
            if (!this.choiceYes) {
                g.setColor(13285457);
                g.fillRect(boxX + 3, rowY, rowWidth, 21);
                g.setColor(4208452);
            }
            final char no = '\u5426';
            this.font.drawGlyph(g, no, Screen.width - this.font.getCharWidth(no) >> 1, rowY + 1);
        }
    }
    
    /**
     * Repeats drawConfirm's geometry to find which row was hit (0 is the top row), so the two must
     * change together. A tap on the highlighted row presses -5 so the choice goes through the key
     * path; a tap on the other row only moves the highlight. Returns false for taps outside both
     * rows.
     */
    private final boolean handleConfirmTap(final int x, final int y) {
        final int textX = Screen.width - this.width >> 1;
        final int textY = Screen.height - this.height - 42 >> 1;
        final int boxX = textX - 11;
        final int rowY = textY + this.height;
        final int rowWidth = this.width + 16;
        int choice;
        if (Game.hitTest(x, y, boxX + 3, rowY, rowWidth, 21)) {
            choice = 0;
        }
        else {
            if (Game.hitTest(x, y, boxX + 3, rowY + 21, rowWidth, 21)) {
                choice = 1;
            }
            else {
                choice = -1;
            }
        }
        boolean handled;
        if (choice == -1) {
            handled = false;
        }
        else {
            if ((this.choiceYes && choice == 0) || (!this.choiceYes && choice == 1)) {
                Game.screen.keys.pressKey(-5);
            }
            else {
                this.choiceYes = !this.choiceYes;
            }
            handled = true;
        }
        return handled;
    }
    
    /**
     * Fire closes the box first, then reports yes through onStart or no through onEnd. close()
     * skips the script player for confirm mode, so only these calls report the choice. With only
     * two options, any up or down key toggles.
     */
    private final void handleChoiceKey(final int key) {
        switch (key) {
            case -5:
            case 53: {
                this.close();
                if (this.callback != null) {
                    if (this.choiceYes) {
                        this.callback.onStart();
                        break;
                    }
                    this.callback.onEnd();
                    break;
                }
                break;
            }
            case -2:
            case -1:
            case 50:
            case 56: {
                this.choiceYes = !this.choiceYes;
                break;
            }
        }
    }
    
    /**
     * Draws the title, then one 21 px row per packed entry, reading each entry's characters from
     * text at a running offset. Each entry is centered in width, and the highlight extends it by a
     * quarter of the spare width on both sides. Example: width 100 and entry width 60 give entryX
     * = textX + 20, pad 10, and a bar 80 px wide.
     */
    private void drawListMenu(final Graphics g) {
        final int textX = this.left + 11;
        final int textY = this.top + 7;
        final int boxWidth = this.width + 22;
        final int boxHeight = this.height + 14;
        if (this.opening) {
            this.drawOpening(g, this.left, this.top, boxWidth, boxHeight);
        }
        else {
            drawFrame(g, this.left, this.top, boxWidth, boxHeight);
            g.setColor(4208709);
            this.font.drawChars(g, this.title, (Screen.width >> 1) - (this.width >> 1), textY);
            int rowY = textY + 21;
            final int count = this.segments.length;
            int offset = 0;
            for (int row = 0; row < count; ++row) {
                final int entry = this.segments[row];
                final int entryLength = entry & 0xFFFF;
                final int entryWidth = entry >> 16;
                final int entryX = textX + (this.width - entryWidth >> 1);
                final int pad = this.width - entryWidth >> 2;
                if (row == this.selected) {
                    g.setColor(6576290);
                    g.fillRect(entryX - pad, rowY - 1, entryWidth + (pad << 1), 21);
                    g.setColor(7594741);
                }
                else {
                    g.setColor(4208709);
                }
                this.font.drawCharsAt(g, this.text, offset, entryLength, entryX, rowY);
                offset += entryLength;
                rowY += 21;
            }
        }
    }
    
    /**
     * The hit area starts one row below the title. Example: top 50 gives textY 57, and a tap at y
     * 100 maps to (100 - 57 - 21) / 21 = row 1. The result is clamped to the last row. Tapping the
     * selected row presses -5, and tapping any other row selects it.
     */
    private final boolean handleListTap(final int x, final int y) {
        final int textY = this.top + 7;
        final int boxWidth = this.width + 22;
        final int count = this.segments.length;
        int row;
        if (Game.hitTest(x, y, this.left, textY + 21, boxWidth, count * 21)) {
            row = (y - textY - 21) / 21;
            if (row >= count) {
                row = count - 1;
            }
        }
        else {
            row = -1;
        }
        boolean handled;
        if (row == -1) {
            handled = false;
        }
        else {
            if (row == this.selected) {
                Game.screen.keys.pressKey(-5);
            }
            else {
                this.selected = row;
            }
            handled = true;
        }
        return handled;
    }
    
    /**
     * Turns controller key indices into the key codes the handlers use. Only the first pressed
     * index, in this order, is handled per call, and clearKeys then drops any others pressed in
     * the same frame.
     */
    private void pollKeys() {
        final Controller gameData = Game.screen.keys;
        if (gameData.isKeyPressed(14)) {
            this.onKeyPressed(-5);
            gameData.clearKeys();
        }
        else if (gameData.isKeyPressed(17)) {
            this.onKeyPressed(-6);
            gameData.clearKeys();
        }
        else if (gameData.isKeyPressed(18)) {
            this.onKeyPressed(-7);
            gameData.clearKeys();
        }
        else if (gameData.isKeyPressed(11)) {
            this.onKeyPressed(-1);
            gameData.clearKeys();
        }
        else if (gameData.isKeyPressed(2)) {
            this.onKeyPressed(50);
            gameData.clearKeys();
        }
        else if (gameData.isKeyPressed(5)) {
            this.onKeyPressed(53);
            gameData.clearKeys();
        }
        else if (gameData.isKeyPressed(13)) {
            this.onKeyPressed(-2);
            gameData.clearKeys();
        }
        else if (gameData.isKeyPressed(8)) {
            this.onKeyPressed(56);
            gameData.clearKeys();
        }
    }
    
    /**
     * Computes width and height before drawing. Lines wrap at the screen width minus the 26 px
     * that drawMessage adds around the text, or at a narrower wrapWidth. A '&' ends a line. A
     * character that does not fit starts a new line and sets width to the full limit. Example:
     * limit 100 and four 30 px characters give lines of 90 and 30 px, so width 100 and height 42.
     */
    private void layoutText() {
        int maxWidth = Screen.width - 26;
        if (this.wrapWidth > 0 && this.wrapWidth < maxWidth) {
            maxWidth = this.wrapWidth;
        }
        this.height = 0;
        this.width = 0;
        final int length = this.text.length;
        int lineWidth = 0;
        for (int i = 0; i < length; ++i) {
            final char c = this.text[i];
            int nextWidth;
            if (c == '&') {
                this.height += 21;
                if (this.width < lineWidth) {
                    this.width = lineWidth;
                }
                nextWidth = 0;
            }
            else {
                nextWidth = this.font.getCharWidth(c);
                if (lineWidth + nextWidth > maxWidth) {
                    // 超出最大宽度时换行，该字符作为新行的开头
                    this.width = maxWidth;
                    this.height += 21;
                }
                else {
                    nextWidth += lineWidth;
                }
            }
            lineWidth = nextWidth;
        }
        // A trailing '&' leaves lineWidth at 0, so it adds no extra empty line; consecutive '&'
        // each add 21 px.
        if (lineWidth > 0) {
            this.height += 21;
        }
        if (this.width < lineWidth) {
            this.width = lineWidth;
        }
    }
    
    public void initSaveDescs() {
        // Keeps a reference to the same array as Game.saveDescs, so slot menus show whatever is
        // stored there at draw time.
        this.saveDescs = Game.saveDescs;
        System.out.println("GameContext.saveDescs=" + Game.saveDescs.toString());
    }
    
    /**
     * Input is accepted only once the frame has finished opening and more than 2000 ms have passed
     * since lastTime. Mode 2 has no case, so an info message cannot be closed by a key.
     */
    public void onKeyPressed(final int key) {
        if (!this.opening && GameCanvas.lastUpdateTime - this.lastTime > 2000L) {
            switch (this.mode) {
                case 1: {
                    this.handleMessageKey(key);
                    break;
                }
                case 3: {
                    this.handleChoiceKey(key);
                    break;
                }
                case 4: {
                    this.handleListKey(key);
                    break;
                }
            }
        }
    }
    
    public void showMessage(final String message) {
        this.showPlainMessage(message.toCharArray());
    }
    
    /**
     * A plain message whose lines wrap at lineWidth px (at most the screen-wide limit), so a
     * script can keep a message narrow.
     */
    public void showWithWidth(final char[] text, final int lineWidth) {
        this.wrapWidth = lineWidth;
        this.showPlainMessage(text);
        this.wrapWidth = 0;
    }
    
    /**
     * The menu animation is drawn before the box so the box stays on top. Modes 1 and 2 share
     * drawMessage.
     */
    public void draw(final Graphics g) {
        GameScreen2.debugStage = 100;
        if (this.mode != this.MODE_NONE) {
            GameScreen2.debugStage = 101;
            if (this.closeKey >= 0) {
                this.menu.drawIfVisible(g, 0, 0);
                this.menu.step();
            }
            GameScreen2.debugStage = 102;
            switch (this.mode) {
                case 1:
                case 2: {
                    this.drawMessage(g);
                    break;
                }
                case 3: {
                    this.drawConfirm(g);
                    break;
                }
                case 4: {
                    this.drawListMenu(g);
                    break;
                }
            }
        }
    }
    
    public final void drawVolume(final Graphics g, final int color) {
        // Centers a 318 px-wide area; the label is drawn at a fixed y of 149, just above the bars'
        // 160 px baseline.
        final int baseX = Screen.width - 318 >> 1;
        g.setColor(color);
        final int labelX = baseX + 40;
        this.font.drawChars(g, this.volumeLabel, labelX, 149);
        final int count = this.sound.volumeLevel;
        int barX = labelX + 60;
        int barHeight = 10;
        // Five bars, 10 to 22 px tall in steps of 3 and 13 px apart, sit bottom-aligned at y 160.
        // Bars up to sound.volumeLevel are filled.
        for (int bar = 1; bar <= 5; ++bar) {
            g.setColor(16777215);
            g.drawRect(barX, 160 - barHeight, 10, barHeight);
            if (bar <= count) {
                g.setColor(4208452);
                g.fillRect(barX + 1, 160 - barHeight + 1, 8, barHeight - 2);
            }
            barHeight += 3;
            barX += 13;
        }
    }
    
    /**
     * Draws a centered 200 px square with the title and one 50 px row per save slot, starting 50
     * px below the top. The chosen slot, when showCursor is set, gets a white outline and a
     * different text color; other rows are filled. Slot numbers shown are 1-based. A slot whose
     * first description line is null shows the empty label. The cursor image goes 153 px into the
     * box and 28 px below the chosen row's top.
     */
    public void drawSlotMenu(final Graphics g, final int x, final int selectedSlot, final Image cursor, final boolean showCursor) {
        final int boxX = Screen.width - 200 >> 1;
        final int boxY = Screen.height - 200 >> 1;
        g.setColor(10063438);
        g.drawRect(boxX, boxY, 200, 200);
        g.setColor(15985094);
        this.font.drawCharsCentered(g, this.titleLabel, Screen.width >> 1, boxY + 9);
        int cursorY = 0;
        int rowY = boxY + 50;
        for (int slot = 0; slot < SaveStore.SLOTS; ++slot) {
            if (selectedSlot == slot && showCursor) {
                g.setColor(16777215);
                g.drawRect(boxX + 1, rowY + 1, 198, 48);
                g.setColor(15292210);
                cursorY = rowY;
            }
            else {
                g.setColor(1776672);
                g.fillRect(boxX + 1, rowY + 1, 198, 48);
                g.setColor(6776930);
            }
            this.font.drawNumberAt(g, slot + 1, boxX + 6, rowY + 10);
            final int descIndex = slot << 1;
            if (this.saveDescs[descIndex] != null) {
                this.font.drawCharsCentered(g, this.saveDescs[descIndex], Screen.width >> 1, rowY + 7);
                this.font.drawCharsCentered(g, this.saveDescs[descIndex + 1], Screen.width >> 1, rowY + 22);
            }
            else {
                this.font.drawCharsCentered(g, this.emptyLabel, Screen.width >> 1, rowY + 10);
            }
            rowY += 50;
        }
        if (showCursor) {
            cursorY += 28;
            g.drawImage(cursor, boxX + 153, cursorY, 0);
        }
    }
    
    /**
     * Shows what was gained or lost. Types 3 and 4 use their own builders. Any other type builds
     * four runs: the gained or lost label, the amount, the name in a color chosen by level, and a
     * final run for the rest. lastTime is stamped first, so keys wait 2000 ms. The text is
     * measured before opening starts.
     */
    public void showItemTip(final boolean gained, final Frame frame, final int level, final int amount) {
        this.lastTime = GameCanvas.lastUpdateTime;
        this.mode = this.MODE_MESSAGE;
        switch (frame.type) {
            case 3: {
                this.setItemInfo(frame);
                break;
            }
            case 4: {
                this.setWeaponInfo(frame);
                break;
            }
            default: {
                this.segments = new int[4];
                this.colors = new int[4];
                final StringBuffer sb = new StringBuffer();
                int labelId;
                if (gained) {
                    labelId = 24;
                }
                else {
                    labelId = 25;
                }
                sb.append(StringTable.getInstance().get((short)labelId));
                this.segments[0] = sb.length();
                this.colors[0] = 7594741;
                sb.append(' ');
                sb.append(amount);
                sb.append(' ');
                // This run counts the amount's digits and both spaces; for example, amount 15 adds
                // " 15 ", a run of 4.
                this.segments[1] = sb.length() - this.segments[0];
                this.colors[1] = 16711680;
                sb.append(frame.name);
                this.segments[2] = frame.name.length;
                this.colors[2] = Item.colorForLevel(level);
                sb.append('&');
                this.segments[3] = 0;
                sb.append(frame.description);
                // The extra 1 is the '&' placed before the description.
                this.segments[3] += frame.description.length + 1;
                if (frame.type == 2 || frame.type == 1) {
                    sb.append('&');
                    // Item.EMPTY is a shared instance whose level and template are overwritten
                    // here just to produce the description text.
                    final Item item = Item.EMPTY;
                    item.level = (short)level;
                    item.template = frame;
                    final String describe = item.describe();
                    sb.append(describe);
                    this.segments[3] += describe.length() + 1;
                }
                if (frame.id == 21 || frame.id == 30 || frame.id == 32 || frame.id == 33) {
                    sb.append(",&\u7269\u54c1\u5df2\u81ea\u52a8\u4f7f\u7528");
                    // 9 is the length of the literal appended above, comma and '&' included.
                    this.segments[3] += 9;
                }
                this.colors[3] = 16777215;
                this.text = sb.toString().toCharArray();
                break;
            }
        }
        this.layoutText();
        this.opening = true;
        this.animStep = 5;
    }
    
    /**
     * Resetting tickCount makes confirm by key or tap wait 6 drawn frames. closeKey is cleared so
     * the message can be closed normally.
     */
    public void showPlainMessage(final char[] text) {
        this.tickCount = 0;
        this.mode = this.MODE_MESSAGE;
        this.setText(text, 16777215);
        this.closeKey = -1;
    }
    
    /**
     * title must be stored before layoutList, which measures it. The box is centered using the
     * measured size plus the 22 px and 14 px frame margins. selected restarts at the first row.
     */
    public void showTitledList(final char[] text, final char[] title, final int[] entries) {
        Game.screen.dirty = true;
        this.selected = 0;
        this.title = title;
        this.layoutList(text, entries);
        this.opening = true;
        this.animStep = 5;
        this.left = Screen.width - this.width - 22 >> 1;
        this.top = Screen.height - this.height - 14 >> 1;
    }
    
    /**
     * entries must hold plain character counts on entry: this method ORs each measured width into
     * the high 16 bits of the caller's own array. Passing the same array twice would mix the old
     * widths into the new ones. Width is the widest of the title and entries, and height gives one
     * 21 px row for the title plus one per entry.
     */
    public void layoutList(final char[] text, final int[] entries) {
        this.mode = this.MODE_LIST;
        this.text = text;
        this.segments = entries;
        this.width = this.font.measureRange(this.title, 0, this.title.length);
        this.height = 21;
        final int length = entries.length;
        int offset = 0;
        for (int i = 0; i < length; ++i) {
            final int entryLength = entries[i];
            final int entryWidth = this.font.measureRange(text, offset, entryLength);
            if (entryWidth > this.width) {
                this.width = entryWidth;
            }
            this.height += 21;
            offset += entryLength;
            // 高16位保存该项的像素宽度，低16位为字符数
            entries[i] |= entryWidth << 16;
        }
    }
    
    /**
     * segments and colors must be parallel and their counts must cover the whole text, since
     * drawText steps through them in order. tickCount and closeKey keep their previous values.
     */
    public void showColoredText(final char[] text, final int[] segments, final int[] colors) {
        this.mode = this.MODE_MESSAGE;
        this.animStep = 5;
        this.opening = true;
        this.text = text;
        this.segments = segments;
        this.colors = colors;
        this.layoutText();
        this.lastTime = GameCanvas.lastUpdateTime;
    }
    
    /**
     * Returns true only when the tap hit something the current mode handles. Nothing is handled
     * while opening or in mode 2, and the 2000 ms key delay is not checked here.
     */
    public boolean onTouch(final int x, final int y) {
        boolean handled = false;
        if (!this.opening) {
            switch (this.mode) {
                case 1: {
                    if (this.handleMessageTap(x, y)) {
                        handled = true;
                    }
                    break;
                }
                case 3: {
                    if (this.handleConfirmTap(x, y)) {
                        handled = true;
                    }
                    break;
                }
                case 4: {
                    if (this.handleListTap(x, y)) {
                        handled = true;
                    }
                    break;
                }
            }
        }
        return handled;
    }
    
    /**
     * Runs once per frame: forwards controller presses, then closes an info message once 2000 ms
     * have passed since it was shown.
     */
    public void update() {
        this.pollKeys();
        if (this.mode == this.MODE_TEXT && GameCanvas.lastUpdateTime - this.lastTime >= 2000L) {
            this.close();
        }
    }
    
    /**
     * closeKey is the digit 0 to 9 whose key ends this message; while it is set, fire and taps do
     * not close it outside teach mode.
     */
    public void showTimedMessage(final char[] text, final int closeKey) {
        this.showPlainMessage(text);
        // Set after showPlainMessage, which resets closeKey to -1.
        this.closeKey = closeKey;
    }
    
    public void drawTitleSlotMenu(final Graphics g, final int x, final int selectedSlot, final Image cursor, final boolean showCursor) {
        final int boxX = Screen.width - 200 >> 1;
        final int boxY = Screen.height - 200 >> 1;
        g.setColor(9196775);
        g.drawRect(boxX, boxY, 200, 200);
        g.setColor(9132713);
        this.font.drawCharsCentered(g, this.titleLabel, Screen.width >> 1, boxY + 9);
        int cursorY = 0;
        int rowY = boxY + 50;
        for (int slot = 0; slot < SaveStore.SLOTS; ++slot) {
            if (selectedSlot == slot && showCursor) {
                g.setColor(15789467);
                g.fillRect(boxX + 1, rowY + 1, 198, 48);
                g.setColor(13992508);
                cursorY = rowY;
            }
            else {
                g.setColor(11371863);
                g.fillRect(boxX + 1, rowY + 1, 198, 48);
                g.setColor(6380642);
            }
            this.font.drawNumberAt(g, slot + 1, boxX + 6, rowY + 10);
            final int descIndex = slot << 1;
            if (this.saveDescs[descIndex] != null) {
                this.font.drawCharsCentered(g, this.saveDescs[descIndex], Screen.width >> 1, rowY + 7);
                this.font.drawCharsCentered(g, this.saveDescs[descIndex + 1], Screen.width >> 1, rowY + 22);
            }
            else {
                this.font.drawCharsCentered(g, this.emptyLabel, Screen.width >> 1, rowY + 10);
            }
            rowY += 50;
        }
        if (showCursor) {
            cursorY += 28;
            g.drawImage(cursor, boxX + 153, cursorY, 0);
        }
    }
    
    /**
     * An info message has no key handling and is closed only by update after 2000 ms.
     */
    public void showInfo(final char[] text) {
        this.mode = this.MODE_TEXT;
        this.setText(text, 16777215);
        this.lastTime = GameCanvas.lastUpdateTime;
    }
    
    /**
     * The top answer starts highlighted. tickCount is not reset here because confirm input goes
     * through handleChoiceKey and handleConfirmTap, which do not check it.
     */
    public void showConfirm(final char[] text) {
        this.mode = this.MODE_CONFIRM;
        Game.screen.dirty = true;
        this.choiceYes = true;
        this.setText(text, 16777215);
    }
    
    public boolean isActive() {
        return this.mode != this.MODE_NONE;
    }
    
    /**
     * In teach mode, closing switches the screen to the skills page, starts the skill lesson from
     * step 0, sets a game variable to 1 and hands the box back to the screen. That happens
     * whatever closeKey holds, and with no callback. Otherwise it closes only when no closeKey is
     * set: it clears the text and notifies the script player with 0, except in confirm mode, where
     * handleChoiceKey reports the choice itself.
     */
    public final void close() {
        if (Game.screen.teachMode) {
            Game.screen.teachMode = false;
            Game.screen.menuVisible = true;
            Game.screen.endTutorial();
            Game.screen.focusInPage = false;
            Game.screen.menuState = 3;
            Game.screen.drawMode = 0;
            Game.screen.restartSkillsPage();
            Game.screen.skillLessonOn = true;
            Game.screen.skillLessonStep = 0;
            Game.screen.skillLessonTicks = 0;
            Game.setVar("\u6280\u80fd\u6559\u5b66", 1);
            Game.screen.reclaimMessageBox();
            this.mode = this.MODE_NONE;
        }
        else if (this.closeKey < 0) {
            this.text = null;
            this.segments = null;
            this.colors = null;
            // The mode is read before it is reset, because the callback rule depends on which mode
            // was closing.
            final int previousMode = this.mode;
            this.mode = this.MODE_NONE;
            if (previousMode != this.MODE_CONFIRM && this.callback != null) {
                final ScriptPlayer player = this.callback.getState();
                if (player != null) {
                    player.onCallback(0, 0, null);
                }
            }
        }
    }
}
