package com.game.ui;

/**
 * Screen that draws the mission lists and the mission detail page, the skill tips page with its
 * step-by-step tutorial, and a fixed pool of 20 timed slots.
 */
public class GameScreen2 extends Screen implements MissionListener, Runnable {
	boolean animating;
	int cameraX;
	int cameraY;
	int itemCount;
	char[] labelText;
	char[] captionText;
	char[] noteText;
	int[] rowValues;
	int[] columnValues;
	short stateCode;
	boolean enabled;
	byte[] messageBytes;
	int messageCount;
	byte[] mapData;
	boolean[] cellFlags;
	MessageEntry[] messageEntries;
	short[] messageTimers;
	byte[] moveData;
	byte[] messageLengths;
	byte[] messageNextIndex;
	byte[] loadBytes;
	int anchorY;
	int layoutOffset;
	boolean loading;
	horserace itemList;
	int pendingFlag;
	javax.microedition.lcdui.e cursorImage2;
	javax.microedition.lcdui.e fontImage;
	javax.microedition.lcdui.e frameImage2;
	javax.microedition.lcdui.e headerImage;
	javax.microedition.lcdui.e rewardFrameImage;
	javax.microedition.lcdui.e selectImage;
	javax.microedition.lcdui.e iconStrip;
	javax.microedition.lcdui.e markImage;
	int iconSize;
	char[] rightSoftKeyText;
	boolean menuTabLeft;
	boolean bottomHasSelection;
	int cursorSide;
	int bottomSelected;
	int bottomFirst;
	int currentNode;
	int leftScrollTop;
	Mission[] bottomItems;
	Mission[] leftMenu;
	boolean detailMode;
	boolean detailPopupOpen;
	Mission currentMenuItem;
	char[] descriptionLabel;
	char[] statusText;
	char[] doneStatusText;
	char[] newStatusText;
	char[] hiddenNameText;
	char[] specialStatusText;
	Animation effectPlayer;
	char[] primaryStatPrefix;
	char[] secondaryStatPrefix;
	char[] leftSoftKeyText;
	boolean hasItemReward;
	char[] mainMissionLabel;
	char[] sideMissionLabel;
	char[] rewardLabel;
	char[] moneyLabel;
	char[] expLabel;
	char[] rewardItemName;
	char[] rewardItemDesc;
	javax.microedition.lcdui.e tabImage0;
	javax.microedition.lcdui.e tabImage2;
	javax.microedition.lcdui.e tabImage1;
	javax.microedition.lcdui.e tabImage3;
	javax.microedition.lcdui.e emptyIcon;
	int category;
	int itemIndex;
	boolean detailsLoaded;
	int[] itemIds2;
	private boolean hasPlayerMarker;
	private int markerFrame;
	int[] itemCounts;
	char[] itemDetail;
	char[] descChars2;
	char[] categoryName;
	boolean confirmed;
	int[] dataTable;
	int posY;
	int frameCounter;
	int activeHead;
	int bonusB;
	boolean flagGo;
	int panelX;
	Controller controller;
	TextRenderer textRenderer;
	GameState gameState2;
	MessageBox messageBox;

	private final void paintMissions(javax.microedition.lcdui.b_2 graphics) {
		if (detailMode) {
			paintMissionDetail(graphics);
			if (detailPopupOpen) {
				drawDetailPopup(graphics);
			}
		} else {
			// Each list is clipped to its 240 by 88 box. At 22 pixels per row that shows four rows
			// from the scroll top, and the clip hides any further rows. The clip is restored to
			// the full screen afterwards so later drawing is not cut off.
			int boxX = panelX + 26;
			drawGoldBar(graphics, boxX, 70, 240, 88);
			graphics.d(boxX, 70, 240, 88);
			int index = this.leftScrollTop;
			int length = leftMenu.length;
			int rowY = 70;
			for (; index < length; index++) {
				Mission mission = leftMenu[index];
				if (flagGo && menuTabLeft && index == currentNode) {
					graphics.a(16777215);
					graphics.c(boxX + 9, rowY + 4 - 3, 200, 20);
					graphics.a(this.cursorImage2, boxX + 200 - 9 - 4, rowY + 22 - 4 - 2, 0);
				}
				graphics.a(15919300);
				// A mission that is neither finished, started nor failed shows the hidden name.
				// When finished and started are both true, the finished colour wins because it is
				// set last.
				if (!mission.finished && !mission.isStarted() && !mission.failed) {
					graphics.a(10230815);
					textRenderer.drawChars(graphics, hiddenNameText, boxX + 9 + 1, rowY + 4 + 1);
				} else {
					if (!mission.finished && mission.isStarted()) {
						graphics.a(13534790);
					}
					if (mission.finished) {
						graphics.a(6345809);
					}
					textRenderer.drawChars(graphics, mission.name, boxX + 9 + 1, rowY + 4 + 1);
				}
				char[] status = this.statusText;
				if (!mission.finished && !mission.isStarted()) {
					status = newStatusText;
				}
				if (mission.finished && !mission.isStarted()) {
					status = doneStatusText;
				}
				// Failed is checked last, so it overrides every other status.
				if (mission.failed) {
					status = specialStatusText;
				}
				int statusWidth = textRenderer.charsWidth(status);
				textRenderer.drawChars(graphics, status, boxX + 240 - 9 - statusWidth - 22, rowY + 4 + 1);
				rowY += 22;
			}
			graphics.d(0, 0, screenWidth, screenHeight);
			int scrollX = panelX + 253;
			drawScrollBar(graphics, scrollX, 76, 78, currentNode, leftMenu.length);
			drawGoldBar(graphics, boxX, 200, 240, 88);
			if (bottomItems != null) {
				graphics.d(boxX, 200, 240, 88);
				int bottomIndex = this.bottomFirst;
				int bottomLength = bottomItems.length;
				int bottomY = 200;
				for (; bottomIndex < bottomLength; bottomIndex++) {
					Mission mission = bottomItems[bottomIndex];
					if (flagGo && bottomHasSelection && bottomIndex == bottomSelected) {
						graphics.a(16777215);
						graphics.c(boxX + 9, bottomY + 4 - 3, 200, 20);
						graphics.a(this.cursorImage2, boxX + 200 - 9 - 4, bottomY + 22 - 4 - 2, 0);
					}
					graphics.a(15919300);
					if (!mission.finished && !mission.isStarted() && !mission.failed) {
						graphics.a(10230815);
						textRenderer.drawChars(graphics, hiddenNameText, boxX + 9 + 1, bottomY + 4 + 1);
					} else {
						if (!mission.finished && mission.isStarted()) {
							graphics.a(13534790);
						}
						if (mission.finished) {
							graphics.a(6345809);
						}
						textRenderer.drawChars(graphics, mission.name, boxX + 9 + 1, bottomY + 4 + 1);
					}
					char[] status = this.statusText;
					// The order here differs from the upper list, but the result is the same: an
					// unstarted mission shows new unless it is finished, in which case it shows
					// done.
					if (!mission.isStarted()) {
						status = doneStatusText;
					}
					if (!mission.finished && !mission.isStarted()) {
						status = newStatusText;
					}
					if (mission.failed) {
						status = specialStatusText;
					}
					int statusWidth = textRenderer.charsWidth(status);
					textRenderer.drawChars(graphics, status, boxX + 240 - 9 - statusWidth - 22, bottomY + 4 + 1);
					bottomY += 22;
				}
				graphics.d(0, 0, screenWidth, screenHeight);
				drawScrollBar(graphics, scrollX, 203, 78, bottomSelected, bottomItems.length);
			}
			int labelX = panelX + 30;
			graphics.a(15031595);
			textRenderer.drawChars(graphics, mainMissionLabel, labelX, 55);
			graphics.a(15505948);
			textRenderer.drawChars(graphics, sideMissionLabel, labelX, 180);
			// The cursor sits on a section label only while neither list holds a selection.
			if (!menuTabLeft && !bottomHasSelection && flagGo) {
				if (cursorSide == 0) {
					graphics.a(this.cursorImage2, labelX + 30, 55, 0);
				}
				if (cursorSide == 1) {
					javax.microedition.lcdui.e cursor = this.cursorImage2;
					labelX += 30;
					graphics.a(cursor, labelX, 180, 0);
				}
			}
			drawSoftKeys(graphics, leftSoftKeyText, rightSoftKeyText);
		}
	}

	private void resetSelection() {
		// This restarts the player marker animation at frame 0 and highlights the first role.
		hasPlayerMarker = true;
		markerFrame = 0;
		gameState2.roles[0].highlighted = true;
	}

	private final void paintMissionDetail(javax.microedition.lcdui.b_2 graphics) {
		graphics.a(10063436);
		graphics.c(20, 60, 213, 220);
		char[] typeLabel = this.sideMissionLabel;
		int labelColor;
		if (currentMenuItem.isMain) {
			typeLabel = mainMissionLabel;
			labelColor = 15031595;
		} else {
			labelColor = 15505948;
		}
		graphics.a(labelColor);
		textRenderer.drawChars(graphics, typeLabel, 34, 63);
		graphics.a(15919300);
		textRenderer.drawChars(graphics, currentMenuItem.name, 76, 64);
		graphics.a(8897984);
		textRenderer.drawChars(graphics, descriptionLabel, 34, 92);
		graphics.a(15919300);
		int textHeight = textRenderer.drawWrapped(graphics, currentMenuItem.description, 34, 110, 190);
		currentMenuItem.drawProgress(graphics, 34, textHeight + 110, 190);
		graphics.a(10063436);
		graphics.c(233, 60, 213, 220);
		graphics.a(labelColor);
		textRenderer.drawChars(graphics, rewardLabel, 247, 68);
		graphics.a(15854020);
		int[] rewards = currentMenuItem.rewards;
		hasItemReward = false;
		int length = rewards.length;
		int rowY = 60;
		for (int i = 0; i < length; i++) {
			StringBuffer buffer = new StringBuffer();
			// the top byte holds the reward type
			switch (rewards[i] >> 24 & 0xff) {
				case 0:
					{
						buffer.append(moneyLabel).append(':').append(rewards[i] & 0xffff);
						textRenderer.drawChars(graphics, buffer.toString().toCharArray(), 247, rowY + 30);
						break;
					}
				case 1:
					{
						buffer.append(expLabel).append(rewards[i] & 0xffff);
						textRenderer.drawChars(graphics, buffer.toString().toCharArray(), 247, rowY + 30);
						break;
					}
				case 2:
					{
						hasItemReward = true;
						short itemId = (short) (rewards[i] >> 16 & 0xff);
						int amount = rewards[i] & 0xff;
						Item item = Platform.getItem(itemId);
						rewardItemName = item.name;
						if (item.type != 1 && item.type != 2) {
							rewardItemDesc = item.description;
						} else {
							StringBuffer statBuffer = new StringBuffer();
							if (item.type == 1) {
								statBuffer.append(primaryStatPrefix);
								statBuffer.append(new ItemInfo(item).getValues(1)[0]);
							} else {
								statBuffer.append(secondaryStatPrefix);
								statBuffer.append(new ItemInfo(item).getValues(1)[1]);
							}
							rewardItemDesc = statBuffer.toString().toCharArray();
						}
						graphics.a(rewardFrameImage, 247, rowY + 30, 0);
						StringBuffer nameBuffer = new StringBuffer();
						nameBuffer.append(item.name).append(" ").append('X').append(amount);
						item.drawIcon(graphics, 253, rowY + 36);
						textRenderer.drawChars(graphics, nameBuffer.toString().toCharArray(), rewardFrameImage.a() + 253, rowY + 38);
						break;
					}
				default:
					break;
			}
			// Every reward, including an unknown type, takes one line, so the row index matches
			// the reward index.
			rowY += textRenderer.getLineHeight();
		}
		// The soft keys are drawn only when there is an item reward and the popup is closed. All
		// other cases draw the plain overlays.
		if (hasItemReward && !detailPopupOpen) {
			drawSoftKeys(graphics, leftSoftKeyText, rightSoftKeyText);
		} else {
			drawOverlays(graphics, false, true);
		}
	}

	private void closePending() {
		// This acts only after any dialog has closed. The result is handed to itemList once, and
		// the reference is then dropped so resume is not called again.
		if (loading && (Platform.currentDialog == null || Platform.currentDialog.isClosed())) {
			loading = false;
			if (itemList != null) {
				itemList.resultCode = pendingFlag;
				itemList.resume();
				itemList = null;
			}
		}
	}

	private final void paintTips(javax.microedition.lcdui.b_2 graphics) {
		// The subtraction binds before the shift, so this centres the 184-pixel panel:
		// (screenWidth - 184) / 2.
		int dstx = screenWidth - 184 >> 1;
		drawGoldBar(graphics, dstx, 60, 184, 149);
		DrawUtil.drawRegion(graphics, fontImage, 0, 0, fontImage.a(), fontImage.b(), 5, dstx - 1, 59, 0);
		DrawUtil.drawRegion(graphics, fontImage, 0, 0, fontImage.a(), fontImage.b(), 3, dstx + 184 - fontImage.a() + 2, 59, 0);
		int centerX = dstx + 92;
		graphics.a(headerImage, centerX - headerImage.a(), 50, 0);
		DrawUtil.drawRegion(graphics, headerImage, 0, 0, headerImage.a(), headerImage.b(), 2, centerX, 50, 0);
		drawGoldBar(graphics, screenWidth - 242 >> 1, 213, 242, 106);
		graphics.a(16709345);
		int dstx1 = panelX + 97;
		int dstx2 = panelX + 71;
		int dstx3 = panelX + 123;
		int dstx4 = panelX + 97;
		graphics.a(tabImage0, dstx1, 96, 0);
		graphics.a(tabImage2, dstx3, 139, 0);
		graphics.a(tabImage1, dstx2, 139, 0);
		graphics.a(tabImage3, dstx4, 127, 0);
		if (flagGo) {
			int srcy = 0;
			// The effect follows the selected tab. An unknown category leaves both offsets at 0.
			switch (category) {
				case 0:
					srcy = 96;
					break;
				case 1:
					srcy = 139;
					dstx1 = dstx2;
					break;
				case 2:
					srcy = 139;
					dstx1 = dstx3;
					break;
				default:
					dstx1 = 0;
					break;
			}
			if (detailsLoaded) {
				effectPlayer.drawIfVisible(graphics, -dstx1 - 17, -srcy - 14);
				effectPlayer.advanceTick();
				// Resetting on the last frame makes the effect loop for as long as details are
				// loaded.
				if (effectPlayer.isLastFrame()) {
					effectPlayer.reset();
				}
			}
		}
		int lineX = (screenWidth >> 1) - 1;
		graphics.a(3751492);
		graphics.a(lineX, 67, lineX, 208);
		paintSlots(graphics);
		if (flagGo && !detailsLoaded) {
			drawOverlays(graphics, false, true);
		} else {
			drawOverlays(graphics, true, true);
		}
		int pointsX = panelX + 108;
		TextRenderer.getInstance().drawAlignedString(graphics, "\u6280\u80fd\u70b9\uff1a" + Platform.player.skillPoints, pointsX, 208, 33);
		// tutorial overlay, one step per value of cameraX
		if (animating) {
			cameraY++;
			int tipX = panelX + 50;
			switch (cameraX) {
				case 0:
					{
						itemCount++;
						int tipHeight = textRenderer.wrappedHeight("\u6280\u80fd\u5206\u4e3a3\u4e2a\u7c7b\u522b\uff1a\u5206\u522b\u662f\u4f53\u6280\u3001\u6cd5\u5b9d\u548c\u795e\u5668\uff0c\u6bcf\u4e2a\u7c7b\u522b\u91cc\u5bf9\u5e94\u76f8\u5e94\u7684\u6280\u80fd"
								.toCharArray(), 220);
						int highlightX = panelX + 60;
						// During the first two frames the tip box opens from its centre. The top
						// is moved down by tipHeight >> itemCount and the height is cut by twice
						// that. With tipHeight 40, frame 1 gives height 0 and frame 2 gives offset
						// 10 and height 20. The full text appears from frame 3.
						if (itemCount < 3) {
							graphics.a(0);
							graphics.b(tipX, (tipHeight >> itemCount) + 210, 220, tipHeight - (tipHeight >> itemCount << 1));
							graphics.a(16775604);
							graphics.c(tipX, (tipHeight >> itemCount) + 210, 220, tipHeight - (tipHeight >> itemCount << 1));
							break;
						}
						graphics.a(16711680);
						graphics.c(highlightX, 84, 107, 100);
						// The second outline, one pixel larger, is drawn only on even frames, so
						// the highlight blinks.
						if ((cameraY & 1) == 0) {
							highlightX--;
							graphics.c(highlightX, 83, 109, 102);
						}
						graphics.a(0);
						graphics.b(tipX - 4, 206, 224, tipHeight + 4);
						graphics.a(16777215);
						textRenderer.drawWrapped(graphics, "\u6280\u80fd\u5206\u4e3a3\u4e2a\u7c7b\u522b\uff1a\u5206\u522b\u662f\u4f53\u6280\u3001\u6cd5\u5b9d\u548c\u795e\u5668\uff0c\u6bcf\u4e2a\u7c7b\u522b\u91cc\u5bf9\u5e94\u76f8\u5e94\u7684\u6280\u80fd"
								.toCharArray(), tipX, 210, 220);
						graphics.c(tipX - 4, 206, 224, tipHeight + 4);
						// Every 16 frames the highlighted category steps through 0, 1, 2 and
						// wraps. After frame 50 the category is reset to 0 and the tutorial moves
						// to the next step.
						if (cameraY > 0 && (cameraY & 0xf) == 0) {
							category++;
							if (category >= 3) {
								category = 0;
							}
							setupTabs();
						}
						if (cameraY > 50) {
							category = 0;
							cameraX++;
							itemCount = 0;
						}
						break;
					}
				// Steps 1, 2 and 4 never advance cameraX in this method.
				case 1:
					{
						int tipHeight = textRenderer.wrappedHeight("\u9009\u4e2d\u4e00\u4e2a\u7c7b\u522b\u7684\u6280\u80fd\uff0c\u89e6\u6478\u786e\u5b9a\u952e\uff0c\u53ef\u4ee5\u8fdb\u5165\u53f3\u8fb9\u6280\u80fd\u680f\u4e2d\u5b66\u4e60\u6280\u80fd\u3002"
								.toCharArray(), 220);
						itemCount++;
						graphics.a(16711680);
						int highlightX = panelX + 90;
						if (itemCount < 3) {
							graphics.a(0);
							graphics.b(tipX, (tipHeight >> itemCount) + 210, 220, tipHeight - (tipHeight >> itemCount << 1));
							graphics.a(16775604);
							graphics.c(tipX, (tipHeight >> itemCount) + 210, 220, tipHeight - (tipHeight >> itemCount << 1));
							break;
						}
						graphics.c(highlightX, 85, 46, 50);
						if ((cameraY & 1) == 0) {
							highlightX--;
							graphics.c(highlightX, 84, 48, 52);
						}
						graphics.a(0);
						graphics.b(tipX - 4, 206, 224, tipHeight + 4);
						graphics.a(16777215);
						textRenderer.drawWrapped(graphics, "\u9009\u4e2d\u4e00\u4e2a\u7c7b\u522b\u7684\u6280\u80fd\uff0c\u89e6\u6478\u786e\u5b9a\u952e\uff0c\u53ef\u4ee5\u8fdb\u5165\u53f3\u8fb9\u6280\u80fd\u680f\u4e2d\u5b66\u4e60\u6280\u80fd\u3002"
								.toCharArray(), tipX, 210, 220);
						graphics.c(tipX - 4, 206, 224, tipHeight + 4);
						break;
					}
				case 2:
					{
						itemCount++;
						graphics.a(16711680);
						int tipHeight = textRenderer.wrappedHeight("\u9009\u4e2d\u4e00\u4e2a\u6280\u80fd\u89e6\u6478\u786e\u5b9a\u952e\uff0c\u5373\u53ef\u4e60\u5f97"
								.toCharArray(), 220);
						int highlightX = panelX + 172;
						if (itemCount < 3) {
							graphics.a(0);
							graphics.b(tipX, (tipHeight >> itemCount) + 150, 220, tipHeight - (tipHeight >> itemCount << 1));
							graphics.a(16775604);
							graphics.c(tipX, (tipHeight >> itemCount) + 150, 220, tipHeight - (tipHeight >> itemCount << 1));
							break;
						}
						graphics.c(highlightX, 80, 30, 30);
						if ((cameraY & 1) == 0) {
							highlightX--;
							graphics.c(highlightX, 79, 32, 32);
						}
						graphics.a(0);
						graphics.b(tipX - 4, 146, 224, tipHeight + 4);
						graphics.a(16777215);
						textRenderer.drawWrapped(graphics, "\u9009\u4e2d\u4e00\u4e2a\u6280\u80fd\u89e6\u6478\u786e\u5b9a\u952e\uff0c\u5373\u53ef\u4e60\u5f97"
								.toCharArray(), tipX, 150, 220);
						graphics.c(tipX - 4, 146, 224, tipHeight + 4);
						break;
					}
				case 3:
					// This step draws nothing. It waits for the message box to close while nothing
					// is confirmed, then moves on.
					if (!messageBox.isShowing() && !confirmed) {
						cameraX++;
						itemCount = 0;
					}
					break;
				case 4:
					{
						itemCount++;
						int tipHeight = textRenderer.wrappedHeight("\u90e8\u5206\u6280\u80fd\u9700\u8981\u901a\u8fc7\u5267\u60c5\u5f00\u542f\uff0c\u5b66\u4e60\u6280\u80fd\u540e\u5bf9\u6218\u6597\u53ef\u4ee5\u8d77\u5230\u4e8b\u534a\u529f\u500d\u7684\u6548\u679c"
								.toCharArray(), 220);
						if (itemCount < 3) {
							graphics.a(0);
							graphics.b(tipX, (tipHeight >> itemCount) + 150, 220, tipHeight - (tipHeight >> itemCount << 1));
							graphics.a(16775604);
							graphics.c(tipX, (tipHeight >> itemCount) + 150, 220, tipHeight - (tipHeight >> itemCount << 1));
							break;
						}
						graphics.a(0);
						graphics.b(tipX - 4, 146, 224, tipHeight + 4);
						graphics.a(16777215);
						textRenderer.drawWrapped(graphics, "\u90e8\u5206\u6280\u80fd\u9700\u8981\u901a\u8fc7\u5267\u60c5\u5f00\u542f\uff0c\u5b66\u4e60\u6280\u80fd\u540e\u5bf9\u6218\u6597\u53ef\u4ee5\u8d77\u5230\u4e8b\u534a\u529f\u500d\u7684\u6548\u679c"
								.toCharArray(), tipX, 150, 220);
						graphics.c(tipX - 4, 146, 224, tipHeight + 4);
						break;
					}
				default:
					break;
			}
		}
	}

	private void initSlots() {
		int i = 0;
		this.messageBytes = new byte[100];
		this.mapData = new byte[20];
		this.messageTimers = new short[20];
		this.cellFlags = new boolean[20];
		this.messageEntries = new MessageEntry[20];
		this.messageLengths = new byte[20];
		this.messageNextIndex = new byte[20];
		this.loadBytes = new byte[20];
		this.moveData = new byte[20];
		int dst = 0;
		// Slot i starts at byte i * 5 of messageBytes. For example, slot 3 starts at 15 and the
		// last slot at 95, so 20 slots fill all 100 bytes and every offset fits in a byte.
		for (; i < 20; i++) {
			this.mapData[i] = (byte) dst;
			dst += 5;
		}
	}

	/**
	 * Two columns of skill icons, 30 pixels apart from y = 83. itemIds2 is the left column and
	 * itemCounts the right. An icon's frame is chosen by its id times iconSize in the strip.
	 */
	private final void paintSlots(javax.microedition.lcdui.b_2 graphics) {
		if (this.itemIds2 != null || this.itemCounts != null) {
			int dstx1 = this.panelX + 176;
			int dstx2 = this.panelX + 209;
			int firstHeight = this.iconStrip.b();
			graphics.a(0xffffff);
			if (this.itemIds2 != null) {
				int length = this.itemIds2.length;
				int i = 0;
				int posY2 = 0;
				while (i < length) {
					int role = this.itemIds2[i];
					graphics.a(this.frameImage2, dstx1, posY2 + 83, 0);
					DrawUtil.drawRegion(graphics, this.iconStrip, dstx1 + 3, posY2 + 83 + 3, role * this.iconSize, 0, this.iconSize, firstHeight);
					if (!Platform.player.hasSkill(role)) {
						graphics.a(this.emptyIcon, dstx1 + 3, posY2 + 83 + 3, 0);
					}
					// The link mark is drawn when a skill's parent is the skill just above it in
					// the same column.
					if (i > 0 && Platform.player.getParentSkill(role) == this.itemIds2[i - 1]) {
						DrawUtil.drawRegion(graphics, this.markImage, dstx1 + 3 + 7, posY2 + 83 - 7, 0, 7, 7, 7);
					}
					i++;
					posY2 += 30;
				}
			}
			if (this.itemCounts != null) {
				int length = this.itemCounts.length;
				int i = 0;
				int posY2 = 0;
				while (i < length) {
					int role2 = this.itemCounts[i];
					graphics.a(this.frameImage2, dstx2, posY2 + 83, 0);
					DrawUtil.drawRegion(graphics, this.iconStrip, dstx2 + 3, posY2 + 83 + 3, role2 * this.iconSize, 0, this.iconSize, firstHeight);
					if (!Platform.player.hasSkill(role2)) {
						graphics.a(this.emptyIcon, dstx2 + 3, posY2 + 83 + 3, 0);
					}
					if (i > 0 && Platform.player.getParentSkill(role2) == this.itemCounts[i - 1]) {
						DrawUtil.drawRegion(graphics, this.markImage, dstx2 + 3, posY2 + 83 + 3, 0, 7, 7, 7);
					}
					// In the right column, a second mark points left when the parent is the
					// left-column skill on the same row.
					if (i < this.itemIds2.length && Platform.player.getParentSkill(role2) == this.itemIds2[i]) {
						DrawUtil.drawRegion(graphics, this.markImage, dstx2 - 7, posY2 + 83 + 8, 0, 0, 7, 7);
					}
					i++;
					posY2 += 30;
				}
			}
			if (this.detailsLoaded) {
				graphics.a(16744512);
				int dstx3 = this.panelX + 40;
				this.textRenderer.drawWrapped(graphics, this.categoryName, dstx3, 215, 236);
			} else {
				int cursorX;
				int dsty;
				// itemIndex runs through the left column first and then the right. For example,
				// with 4 left entries, index 6 is right-hand row 2 at y = 2 * 30 + 80 = 140.
				if (this.itemIndex < this.itemIds2.length) {
					cursorX = dstx1 - 3;
					dsty = this.itemIndex * 30 + 83 - 3;
				} else {
					cursorX = dstx2 - 3;
					dsty = (this.itemIndex - this.itemIds2.length) * 30 + 83 - 3;
				}
				int dstx4 = this.panelX + 45;
				if (!this.confirmed) {
					graphics.a(this.selectImage, cursorX, dsty, 0);
				}
				// The learn progress is drawn about 15 pixels right of and below the cursor's
				// corner.
				cursorX += 15;
				dsty += 15;
				this.drawLearnProgress(graphics, cursorX, dsty);
				graphics.a(16744512);
				if (this.descChars2 != null) {
					this.textRenderer.drawWrapped(graphics, this.descChars2, dstx4, 225, 236);
					graphics.a(0xffffff);
					this.textRenderer.drawWrapped(graphics, this.itemDetail, dstx4, this.textRenderer.getLineHeight() + 225, 236);
				}
			}
		}
	}

	// walks the linked list of active slots and frees those that have expired
	private void expireSlots() {
		// Each active slot is a node of a doubly linked list. messageNextIndex holds the next
		// slot, loadBytes the previous one, and -1 ends the list in either direction. moveData
		// counts how many passes a slot has survived.
		if (this.activeHead < 0) {
			return;
		}
		int slotIndex = this.activeHead;
		while (slotIndex >= 0) {
			++moveData[slotIndex];
			// The next index is read before the slot is unlinked, so the walk goes on past a slot
			// freed in this pass.
			final byte xb = messageNextIndex[slotIndex];
			// A slot is freed on its eighth pass, counting this one.
			if (moveData[slotIndex] >= 8) {
				messageEntries[slotIndex] = null;
				// Each slot owns five bytes of messageBytes, starting at the offset stored in
				// mapData. Those bytes are zeroed so the slot can be reused blank.
				final byte x4 = mapData[slotIndex];
				for (int i = 0; i < 5; ++i) {
					messageBytes[x4 + i] = 0;
				}
				final byte xn = loadBytes[slotIndex];
				messageNextIndex[slotIndex] = -1;
				loadBytes[slotIndex] = -1;
				moveData[slotIndex] = 0;
				messageCount--;
				// When the last active slot goes, bonusB is set back to -1.
				if (messageCount == 0) {
					bonusB = -1;
				}
				// Removing the head moves the head to the next slot and clears that slot's back
				// link. Otherwise the neighbours are linked past the removed slot.
				if (this.activeHead == slotIndex) {
					this.activeHead = xb;
					if (xb >= 0) {
						loadBytes[xb] = -1;
					}
				} else {
					messageNextIndex[xn] = xb;
					loadBytes[xb] = xn;
				}
			}
			slotIndex = xb;
		}
	}
}
