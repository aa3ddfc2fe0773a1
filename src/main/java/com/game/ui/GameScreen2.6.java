package com.game.ui;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class GameScreen2 extends Screen implements MissionListener, Runnable {
    boolean active;
    javax.microedition.lcdui.Image headerImage;
    int messageCount;
    byte[] mapData;
    boolean[] cellFlags;
    int cursor;
    Widget widget;
    boolean blinking;
    boolean paused;
    int animFrame2;
    boolean blinkOn;
    int animTicks;
    public boolean finished2;
    boolean menuOpen;
    boolean hasCaption;
    String captionText;
    boolean flagCs;
    int mapId;
    int cellWidth;
    int cellHeight;
    short[] cellStart;
    short[] cellEnd;
    byte[] cellType;
    char[] leftLabel;
    char[] rightLabel;
    javax.microedition.lcdui.Image leftButton;
    javax.microedition.lcdui.Image rightButton;
    int scrollX;
    int scrollY;
    int mapWidth;
    int mapHeight;
    boolean bannerVisible;
    int bannerPhase;
    int bannerHold;
    int bannerSlide;
    Animation2 bottomPanel;
    short[] itemIds;
    char[][] itemNames;
    short[] itemX;
    short[] itemY;
    int animStep;
    int animOffset;
    int animTarget;
    int dialogStage;
    Item activeSkill;
    Item craftingItem;
    boolean progressRunning;
    Animation2 craftProgress;
    boolean glowing;
    int detailStat;
    boolean exiting;
    javax.microedition.lcdui.Image cursorImage2;
    javax.microedition.lcdui.Image fontImage;
    javax.microedition.lcdui.Image gemImage;
    javax.microedition.lcdui.Image barImage2;
    int viewX;
    int viewY;
    Item[] itemList2;
    short[] itemCodes;
    int pageRow;
    int pageCol;
    Item hoverItem;
    short buyItemId;
    char[] hoverName;
    char[] hoverDesc;
    int hoverWidth;
    boolean inMenu;
    int listSize;
    int listIndex2;
    char[] tipTitle;
    char[] dialogText;
    int[] menuCodes;
    int mapHeight2;
    int mapWidth2;
    private int queueHead;
    private int queueCount;
    private int[] effectSlots;
    private int[] effectColors;
    private int[] effectPos;
    private char[] menuTitle;
    char[] textChars;
    boolean confirmed;
    Animation2 cursor2;
    int[] fxPoints;
    int[] alphaBuffer;
    int[] extraValues;
    int anchorY;
    int animFrame;
    final int maxCount;
    private int[] flags;
    private int currentMode;
    int listX;
    int listY;
    int listWidth;
    int listRows;
    int highlightIndex;
    final short[] gridIdsD;
    int menuState;
    int focusRow;
    int focusCol;
    final int slotLimit;
    int panelX;
    Display2 gameData;
    TextRenderer textRenderer;
    Assets assetLoader2;
    StringTable stringTable;
    MessageBox messageBox;
    Hashtable countTable;
    private void clampToTarget() {
		if (menuOpen || !hasCaption) return;
        TileMap tileMap = Game.currentMap;
        if (tileMap == null) return;
        BaseSprite sprite = GameState.getInstance().findSprite(captionText);
        if (sprite == null) {
            // Clearing the caption stops the sprite lookup on later frames.
            hasCaption = false;
            return;
        }
        int spriteX = sprite.x;
        int spriteY = sprite.y;
        // An attached sprite is tracked by its anchor's position, not its own.
        if (sprite.isAttached()) {
            spriteX = sprite.anchor.x;
            spriteY = sprite.anchor.y;
        }
        int tileX = spriteX - viewX;
        int tileY = spriteY - viewY;
        // The captioned sprite is kept at least 100 px from the left and right edges and a panel's
        // height from the top and bottom, and the view is clamped to the map. Example: sprite x
        // 450, viewX 200, screen width 320 gives tileX 250, spaceX 70, so viewX becomes 100 - 70 +
        // 200 = 230.
        if (tileX < 100) {
            viewX -= 100 - tileX;
            if (viewX < 0) viewX = 0;
        }
        if (tileY < getPanelHeight()) {
            viewY -= getPanelHeight() - tileY;
            if (viewY < 0) viewY = 0;
        }
        int spaceX = screenWidth - tileX;
        int spaceY = screenHeight - tileY;
        if (spaceX < 100) {
            viewX = 100 - spaceX + viewX;
            int limit = tileMap.mapPixelWidth - screenWidth;
            if (viewX > limit) viewX = limit;
        }
        if (spaceY < getPanelOffset()) {
            viewY = getPanelOffset() - spaceY + viewY;
            int limit = tileMap.mapPixelHeight - (screenHeight + 0);
            if (viewY > limit) viewY = limit;
        }
    }
    private final void refreshSkillIndex() {
		Hero hero = Game.hero;
        Item item = hero.buffSlots[2];
        if (null == item) return;
        focusCol = 3;
        short id = item.getTemplateId();
        if (MAX_SPIRIT_ID != id) {
	    	// focusCol was just set to 3, so a match always lands one row below its index in
	    	// gridIdsD. Row 0 is kept for template 126. If the id is not in the table, focusRow
	    	// keeps its previous value.
	    	for(int i = 0, len = gridIdsD.length; i < len; i++){
	    	    if (gridIdsD[i] == id) {
	    	    	focusRow = i;
	    	    	if (focusCol > 0) {
	    	    		focusRow += 1;
	    	    	}
	    	    	break;
	    	    }
	    	}
        } else {
        	focusRow = 0;
        }
        resetDialog();
    }
    
    private final static int MAX_SPIRIT_ID = 126;
    private void resetDrag() {
		bannerVisible = true;
		bannerPhase = 0;
		bannerSlide = 0;
		bannerHold = 0;
    }
    private final void dispatchState() {
    	// Only states 2 and 5 have per-tick work.
    	switch (menuState) {
        case 2:
            updateCrafting();
            break;
        case 5:
            scrollMinimap();
            break;
        default:
            break;
       
    	}
    }
    private final void updateCrafting() {
    	if (glowing) {
    	    detailStat++;
    	    // detailStat cycles 0 to 7 while glowing.
    	    if (detailStat >= 8) detailStat = 0;
    	}
        if (progressRunning && craftingItem != null) {
            if (craftProgress.isLastFrame()) {
                craftProgress.reset();
            } else {
            	craftProgress.advanceTick();
            }
        }
        Hero hero = Game.hero;
        if (!bottomPanel.isLastFrame()){
            bottomPanel.advanceTick();
        } else {
        	int seq = bottomPanel.sequence;
            if( seq == 1 ){
                bottomPanel.sequence = 0;
                bottomPanel.reset();
                int[] stats = craftingItem.computeStats(0);
                Item prevSlot = hero.buffSlots[activeSkill.getType()-1];
                // An item in its own type slot (buffSlots[type - 1]) has its stats taken off the
                // hero before the bonuses grow. The hero is recalculated afterwards, so the old
                // and new bonuses are never counted together.
                if (prevSlot == activeSkill) {
                	activeSkill.removeStats();
                }
                ++activeSkill.level;
                activeSkill.bonusC = activeSkill.bonusC + stats[0];
                activeSkill.bonusD = activeSkill.bonusD + stats[1];
                activeSkill.bonusE = activeSkill.bonusE + stats[5];
                activeSkill.bonusG = activeSkill.bonusG + stats[6];
                if (prevSlot == activeSkill) {
                	activeSkill.unequip();
            	    hero.recalcStats();
                }
                // duration is a stack count here. At zero the buff is removed and craftingItem
                // cleared, so a later success or failure needs a new crafting item first.
                craftingItem.duration--;
                if (craftingItem.duration==0) {
                	hero.removeBuff(craftingItem.getTemplateId());
                	craftingItem = null;
                }
                selectItem(highlightIndex);
                updatePreview();
                char[] message = "恭喜强化成功".toCharArray();
                messageBox.showPlainMessage(message);
                dialogStage = 7;
            } else if (seq==2) {
            	// On failure the buff is removed whatever its remaining duration. Sequence 1 means
            	// success and 2 means failure; any other finished sequence only restarts the
            	// panel.
            	char[] message = "太遗憾了&强化失败了".toCharArray();
            	messageBox.showPlainMessage(message);
            	hero.removeBuff(craftingItem.getTemplateId());
            	selectItem(highlightIndex);
                updatePreview();
            	bottomPanel.sequence = 0;
                bottomPanel.reset();
            } else {
                bottomPanel.reset();
            }
        }
    }
    private final void loadMinimapData() {
    	leftButton = assetLoader2.getImage((short) 238);
        rightButton = assetLoader2.getImage((short) 236);
        leftLabel = stringTable.getText((short) 74);
        rightLabel = stringTable.getText((short) 158);
        DataInputStream stream;
		try {
			stream = ResourceLoader.openResource("/minimap");
			// Record layout: byte cellWidth, byte cellHeight, short item count, then per item a
			// short id, short x, short y and UTF name; then a short cell count, then per cell a
			// short start, short end and byte type.
			cellWidth = stream.readByte();
	        cellHeight = stream.readByte();
	        short itemCount = stream.readShort();
	        itemIds = new short[itemCount];
	        itemX = new short[itemCount];
	        itemY = new short[itemCount];
	        itemNames = new char[itemCount][];
	        for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
	        	itemIds[itemIndex] = stream.readShort();
	            short itemWidth = stream.readShort();
	            short itemHeight = stream.readShort();
	            itemNames[itemIndex] = stream.readUTF().toCharArray();
	            itemX[itemIndex] = itemWidth;
	            itemY[itemIndex] = itemHeight;
	            if (mapWidth < itemWidth) {
	            	mapWidth = itemWidth;
	            }
	            if (mapHeight < itemHeight){
	            	mapHeight = itemHeight;
	            }
	        }
            // The map size is the largest item coordinate plus a 20 px margin.
            mapWidth += 20;
            mapHeight += 20;
            short cellCount = stream.readShort();
            cellStart = new short[cellCount];
            cellEnd = new short[cellCount];
            cellType = new byte[cellCount];
            for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
                cellStart[cellIndex] = stream.readShort();
                cellEnd[cellIndex] = stream.readShort();
                cellType[cellIndex] = stream.readByte();
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
        	return;
        }
        try{
        	stream.close();
        }catch(Exception e){
        }
    }
    private final void scrollMinimap() {
        if (gameData.isKeyHeld(10)) {
            scrollX -= 5;
            if (scrollX < 0) {
                scrollX = 0;
            }
        }
        if (gameData.isKeyHeld(12)) {
        	// Right scrolling only happens when the map is wider than the view. The largest
        	// scrollX is mapWidth - screenWidth + 20; for example map width 400 on a 240 px screen
        	// gives 180.
        	if (mapWidth > screenWidth - 20) {
	            scrollX += 5;
	            if (scrollX > mapWidth - screenWidth + 20) {
	                scrollX = mapWidth - screenWidth + 20;
	            }
            }
        }
        if (gameData.isKeyHeld(11)) {
            scrollY -= 5;
            if (scrollY < 0) {
                scrollY = 0;
            }
        }
        if (gameData.isKeyHeld(13)) {
        	// Vertical scrolling keeps 125 px of screen for the surrounding panel, so the largest
        	// scrollY is mapHeight - screenHeight + 125.
        	if (mapHeight > screenHeight - 125) {
	            scrollY += 5;
	            if (scrollY > mapHeight - screenHeight + 125) {
	                scrollY = mapHeight - screenHeight + 125;
	            }
            }
        }
    }
    private final boolean isAnimating() {
        return menuState == 7 ? loadPoolItem() : loadInventoryItem();
    }
    private final boolean loadPoolItem() {
        // The grid is 6 items per row; row 2, column 3 is index 15.
        int index = pageRow * 6 + pageCol;
        if (index >= itemCodes.length) {
            hoverName = null;
            hoverDesc = null;
            return false;
        }
        short itemCode = itemCodes[index];
        Frame frame = Game.getTemplate(itemCode);
        // The shared Item.EMPTY is given this template only so describe() can format its name.
        // Template 127 shows its raw name instead.
        Item dummy = Item.EMPTY;
        dummy.template = frame;
        if (frame.id == 127) {
            hoverName = frame.name;
        } else {
            hoverName = dummy.describe().toCharArray();
        }
        hoverDesc = frame.description;
        buyItemId = frame.id;
        hoverWidth = frame.getValue();
        return true;
    }
    private final boolean loadInventoryItem() {
        int index = pageRow * 6 + pageCol;
        if (itemList2 == null || index >= itemList2.length) {
            return false;
        }
        hoverItem = itemList2[index];
        hoverDesc = null;
        hoverName = hoverItem.describe().toCharArray();
        hoverDesc = hoverItem.template.description;
        // Inventory entries show half the template value; a value of 300 shows 150.
        hoverWidth = (hoverItem.template.getValue() >> 1);
        return true;
    }
    private final void showItemTip(Item item) {
        if(item == null){
            return;
        }
        tipTitle = null;
        int type = item.getType();
        // Type 8 opens no menu. tipTitle is still cleared before the return.
        if( type == 8 ){
            return;
        }
        inMenu = true;
        listIndex2 = 0;
        int index = 0;
        // Labels are joined with spaces and drawTipBox splits rows at spaces, so a label must
        // contain no space. menuCodes[i] is the action code for row i.
        StringBuffer sb = new StringBuffer();
        switch (type) {
        case 1:
        case 2:
        	stringTable.appendText((short) 52, sb);
            sb.append(' ');
            menuCodes[index] = 2;
            index++;
            if (item.hasTimeLimit()) {
                stringTable.appendText((short) 50, sb);
                sb.append(' ');
                menuCodes[index] = 0;
                index++;
            }
            break;
        case 9:
        case 0:
            stringTable.appendText((short) 54, sb);
            sb.append(' ');
            menuCodes[index] = 5;
            index++;
            
            break;
        case 3:
        	stringTable.appendText((short) 52, sb);
        	sb.append(' ');
            menuCodes[index] = 2;
            index++;
            stringTable.appendText((short) 155, sb);
        	sb.append(' ');
            menuCodes[index] = 3;
            index++;
            break;
        case 4:
            stringTable.appendText((short) 52, sb);
        	sb.append(' ');
            menuCodes[index] = 2;
            index++;
            break;
        }
        // Every menu ends with code 4 (text 53). For example type 3 gives codes {2, 3, 4},
        // listSize 3 and a tip height of 3 × 21 = 63, matching the 21 px rows in drawTipBox.
        stringTable.appendText((short) 53, sb);
        menuCodes[index] = 4;
        index++;
        listSize = index;
        dialogText = sb.toString().toCharArray();
        mapHeight2 = listSize * 21;
        mapWidth2 = (textRenderer.getDigitWidth() << 1);
    }

// ------------------------------------------------------------------------
// 存档输出 / 读档
// ------------------------------------------------------------------------
   private void readVariables(DataInputStream stream) throws IOException {
    	// 读变量表
        countTable = new Hashtable();
        // The count is a signed byte, so the table reads back only with at most 127 entries.
        // Values are kept as 16-bit shorts. Both methods must keep the same order: count,
        // name/value pairs, then map id.
        byte count = stream.readByte();
        for (int index = 0; index < count; ++index) {
            String name = stream.readUTF();
            short value = stream.readShort();
            countTable.put(name, new Integer(value));
        }
        // 读地图id
        mapId = stream.readShort();
    }
    private void writeVariables(DataOutputStream stream) throws IOException {
        // 写变量表
        Enumeration keys = countTable.keys();
        stream.writeByte(countTable.size());
        while(keys.hasMoreElements()){
            String name = (String)keys.nextElement();
            Integer value = (Integer)countTable.get(name);
            stream.writeUTF(name);
            stream.writeShort(value);
        }
        // 写地图id
        stream.writeShort(mapId);
    }
    private final void showMessage2(String message) {
    	// Any open message is closed first. styles and colors are parallel arrays.
    	messageBox.close();
    	int[] styles = {6, 2, 3};
    	int[] colors = {0xffffff, 0xff0000, 0xffffff};
    	messageBox.showColoredText(message.toCharArray(), styles, colors);
    }
    private final void drawUiState(javax.microedition.lcdui.Graphics graphics, int x, int y) {
        int size, height;                                   
    	switch (animStep) {
        case 0:
        case 1:
        case 2:{
        	graphics.a(0xff0000);
        	int aX = panelX + 0;
            drawFrame(graphics, aX, 40, screenWidth - (aX << 1) - 1, 140);
            int startX = x - 16, startY = y - 17;
            // Row 0 beyond the first column gets a 29 px box instead of 25, shifted 1 px right and
            // 2 px down.
            if( focusCol >= 1 && focusRow == 0 ){
            	height = 29;
    	        size = 29;
                ++startX;
                startY += 2;
            } else {
            	height = 25;
    	        size = 25;
            }
            drawFrame(graphics, startX, startY, size, height);
            graphics.drawImage(cursorImage2, x, y, 0);
            stepHighlight();
            break;
        }
        case 11:
        	drawFrame(graphics, panelX + 42, 40, 115, 37);
            stepHighlight();
        	break;
        case 12:{
        	int aX = panelX + 0;
    		drawFrame(graphics, aX, 75, screenWidth - (aX << 1), 37);
    		stepHighlight();
    		break;
        }
        case 13: {
        	int aX = panelX + 0;
        	drawFrame(graphics, aX, 108, screenWidth - (aX << 1), 37);
    		stepHighlight();
        	break;
    	}
        case 14:{
        	int aX = panelX + 0;
        	drawFrame(graphics, aX, 141, screenWidth - (aX << 1), 37);
    		stepHighlight();
        	break;
    	}
        case 15:
        	drawFrame(graphics, panelX + 38, 175, 213, 30);
    		stepHighlight();
            break;
        case 16:
            drawFrame(graphics, panelX + animOffset - 1, 114, 32, 32);
            stepHighlight();
        	break;
        case 17:
        	drawFrame(graphics, panelX +10, 109,300,38);
        	drawFrame(graphics, panelX +12, 112,32,32);
            stepHighlight();
            break;
    	}
    }
    private final void drawFrame(javax.microedition.lcdui.Graphics graphics, int x, int y, int width, int height) {
        // The frame is inset by animTarget on every side; animTarget 2 on a 100 px width gives x +
        // 2 and width 96. The second rectangle sits one pixel inside to make a two-pixel border.
        int[] coords = { animTarget + x, animTarget + y,
        		            width - (animTarget << 1),
                            height - (animTarget << 1) };
        graphics.a(0xff0000);
        graphics.c(coords[0], coords[1], coords[2], coords[3]);
        graphics.c(coords[0] + 1, coords[1] + 1, coords[2] - 2, coords[3] - 2);
    }
    private final void drawTipBox(javax.microedition.lcdui.Graphics graphics, char[] text, int x, int y) {
        int facY = 21;
        if(text == null){
            return;
        }
        int height, tW, width = mapWidth2 + 16, rW;
        tW = mapHeight2 + 8;
        height = 8;
        // A tip that would run past the right edge is drawn to the left of x instead.
        if( x + width > screenWidth ){
            x -= width + 5;
        }
        graphics.a(0xe9d7a5);
        graphics.b(x, y, width, tW);
        graphics.a(0x000000);
        graphics.c(x + 1, y + 1, width - 3, tW - 3);
        y += 4;
        if( tipTitle != null ){
            textRenderer.drawChars(graphics, tipTitle, x + height + 1, y);
            y += facY;
        }
        listX = x + 4;
        listY = y;
        listWidth = width - 8;
        listRows = text.length;
        int start = 0;
        int textLen = text.length;
        // one row per space-separated word
        for (int row = 0; start < textLen; row++) {
            rW = 0;
            for (int idx = start; idx < text.length && text[idx] != ' '; idx++) {
                rW++;
            }
            if (row == listIndex2) {
            	graphics.a(0x443e30);
            	graphics.b(x + 4, y - 1, width - 8, facY);
            	graphics.a(0x72edfd);
            } else {
            	graphics.a(0x000000);
            }
            tW = textRenderer.measureRange(text, start, rW);
            // Each row is centred inside mapWidth2: (mapWidth2 - tW) >> 1, with the subtraction
            // done before the shift.
            textRenderer.drawCharsAt(graphics, text, start, rW, x + height + 1 + (mapWidth2 - tW >> 1), y);
            y += facY;
            start += rW + 1;
        }
    }
    private final void drawNumberIcon(javax.microedition.lcdui.Graphics graphics, int number, javax.microedition.lcdui.Image image, int charWidth, int x, int y) {
        // x is moved right by the number's full width before drawing; 3 digits at 6 px each add
        // 18.
        drawNumber(graphics, number, image, charWidth, x + (ResourceLoader.digitCount(number) * charWidth), y);
    }
    private void drawLearnProgress(javax.microedition.lcdui.Graphics graphics, int x, int y) {
    	if (confirmed) {
    		cursor2.posX = x;
    		cursor2.posY = y;
    		cursor2.drawIfVisible(graphics, 0, 0);
    		cursor2.advanceTick();
    		// The skill point is granted once, when the cursor animation ends. Clearing confirmed
    		// stops a second grant on the next frame.
    		if (cursor2.isLastFrame()) {
    			cursor2.reset();
    			confirmed = false;
    			Hero hero = Game.hero;
    			hero.skillPoints[getSelectedItemId()]++;
    			updateDescription();
    			StringBuffer text = new StringBuffer("习得技能:").append(Hero.SKILL_NAMES[getSelectedItemId()]);
    			messageBox.showPlainMessage(text.toString().toCharArray());
                hero.levelStep--;
    		}
    	}
    }
    private final void drawGoldBar(javax.microedition.lcdui.Graphics graphics,
    		int x,
    		int y,
    		int width,
    		int height) {
        int fontHeight = fontImage.b();
        int fontWidth = fontImage.a();
        graphics.a(0x3a3e41);
        graphics.c(x, y, width, height);
        y += height - fontHeight + 2;
        graphics.drawImage(fontImage, x - 2, y, 0);
        ResourceLoader.drawRegion(graphics, fontImage, 0,0, fontWidth, fontHeight, 2, x + width + 3 - fontWidth, y, 0);
    }
    private final void drawCraftCost(javax.microedition.lcdui.Graphics graphics, int x, int y) {
        int rightX = x + (gemImage.a() >> 1);
        // The digit strip holds 10 equal-width glyphs. A missing potion counts as 0.
        int digitWidth = barImage2.a() / 10, digitHeight = barImage2.b();
        graphics.drawImage(gemImage, x, y, 0);
        int hpCount, mpCount;
        hpCount = Game.hero.hpPotion == null ? 0 : Game.hero.hpPotion.duration;
        mpCount = Game.hero.mpPotion == null ? 0 : Game.hero.mpPotion.duration;
        drawNumberSpaced(graphics, hpCount, barImage2, digitWidth, digitHeight, 0, x + 31, y + 22);
        drawNumberSpaced(graphics, mpCount, barImage2, digitWidth, digitHeight, 0, rightX + 31, y + 22);
    }
    private void drawBackButton(javax.microedition.lcdui.Graphics graphics){
        graphics.a(0x000000);
        graphics.b(0,0,screenWidth,screenHeight);
        graphics.a(0xffffff);
        // Half the wrapped height is taken so the title is centred vertically between 40 px side
        // margins.
        int bodyTotalHeight = textRenderer.measureWrappedHeight(menuTitle, screenWidth - 40*2)>>1;
        textRenderer.drawWrapped(graphics, menuTitle, 40, (screenHeight>>1) - bodyTotalHeight, screenWidth - 40*2);
        textRenderer.drawAlignedString(graphics, "回主菜单", screenWidth, screenHeight, 40);
    }
    private final void equipSkill(short templateId) {
    	Hero hero = Game.hero;
        Item item = hero.getBuff(templateId);
        if (item != null) {
        	Item[] slots = hero.buffSlots;
        	Item slot3 = slots[3];
        	// Slot 3 is only replaced when it is empty or holds a different template. The previous
        	// occupant's stats are removed first.
        	if (slot3 == null) {
        		item.unequip();
        		slots[3] = item;
        	}
        	else if (slot3.getTemplateId() != templateId) {
        		slot3.removeStats();
        		item.unequip();
        		slots[3] = item;
        	}
        }
    }
    private void drawEffectQueue(javax.microedition.lcdui.Graphics graphics) {
        if( queueCount != 0 ){
            // each entry packs stage (bits 28-31), x (bits 14-27) and y (bits 0-13)
            int[] arr = flags;
            int num = queueCount;
            // The queue is a 20-slot ring. This pass walks from the head to the end of the array,
            // and the pass below wraps to the slots before the head. Each drawn entry has its
            // stage bits cleared and rewritten one higher; for example stage 2, x 100, y 50 is (2
            // << 28) | (100 << 14) | 50.
            for( int idx = queueHead; idx < 20 && num > 0; ++idx,--num ){
                int x = arr[idx] >> 14 & 0x3fff;
                int y = arr[idx] & 0x3fff;
                int level = arr[idx] >> 28 & 0xf;
                drawPointer(graphics, x, y, level);
                arr[idx] &= 0xfffffff;
                arr[idx] |= level + 1 << 28;
            }
            if( num > 0 ){
                for( int idx = 0; idx < queueHead && num > 0; ++idx ){
                    int x = arr[idx] >> 14 & 0x3fff;
                    int y = arr[idx] & 0x3fff;
                    int level = arr[idx] >> 28 & 0xf;
                    drawPointer(graphics, x, y, level);
                    --num;
                    arr[idx] &= 0xfffffff;
                    arr[idx] |= level + 1 << 28;
                }
            }
            // Slots are zeroed when popped, so a zeroed slot has stage 0 and ends this loop. An
            // entry is popped once its stage reaches 5, so each effect is drawn for five frames,
            // stages 0 to 4.
            while((arr[queueHead] >> 28 & 0xf) >= 5 ){
                arr[queueHead] = 0;
                --queueCount;
                ++queueHead;
                if( queueHead >= 20 ){
                    queueHead = 0;
                }
            }
        }
    }
    private void drawEffects(javax.microedition.lcdui.Graphics graphics) {
        if (finished2 || Game.view.dialogOpen2 || currentMode < 0) {
        	return;
        }
        if (currentMode == 3) {
            // fxPoints is drawn as one halfWidth × halfHeight tile into each screen quadrant, so
            // it must hold at least halfWidth × halfHeight pixels.
            int halfWidth = screenWidth >> 1, halfHeight = screenHeight >> 1;
            ResourceLoader.drawRgb(graphics, fxPoints, 0, halfWidth, 0, 0, halfWidth, halfHeight, true);
            ResourceLoader.drawRgb(graphics, fxPoints, 0, halfWidth, 0, halfHeight, halfWidth, halfHeight, true);
            ResourceLoader.drawRgb(graphics, fxPoints, 0, halfWidth, halfWidth, 0, halfWidth, halfHeight, true);
            ResourceLoader.drawRgb(graphics, fxPoints, 0, halfWidth, halfWidth, halfHeight, halfWidth, halfHeight, true);
        } else {
            int count = effectSlots.length;
            for( int idx = 0; idx < count; ++idx ){
                // effectSlots packs x in the high 16 bits and y in the low 16; (30 << 16) | 40 is
                // x 30, y 40. Width and height come from effectColors as signed 16-bit halves.
                int x = effectSlots[idx] >> 16;
                int y = effectSlots[idx] & 65535;
                int level = effectPos[idx] >> 16;
                int w = (short)(effectColors[idx] >> 16);
                int h = (short)(effectColors[idx] & 65535);
                effectSlots[idx] = computeIndex(level, idx, w, h, x, y);
                drawSlotItem(graphics, level, idx, x, y);
            }
        }
    }
}
