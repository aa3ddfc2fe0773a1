package com.game.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 法宝升级、补气石引导、神器装备流程以及物品详情面板的绘制与按键处理。
 */
public class GameScreen2 extends Screen implements MissionListener, Runnable {
   static boolean battleFlagC;
   static boolean rechargeGuideDone;
   public Animation pointerAnimation;
   public boolean flushPending;
   boolean stateChanged;
   boolean inputLocked;
   int frameCount;
   int tickCount;
   int stageIndex;
   TextLayout board;
   int comboCount;
   boolean finished;
   Image backBuffer;
   Image headerImage;
   Image iconSkill;
   char[] hintChars;
   char[] lineBufferB;
   int[] charPositions;
   int[] charColors;
   short lastKey;
   int choiceIndex;
   Image smallDigitImage;
   Image largeDigitImage;
   Image largeDigitHeader;
   byte[] messageBytes;
   int messageCount;
   byte[] mapData;
   boolean[] cellFlags;
   BaseSprite[] messageEntries;
   short[] messageTimers;
   byte[] moveData;
   byte[] messageLengths;
   byte[] messageNextIndex;
   boolean paused;
   Animation nextScene;
   int moveTargetX;
   int pathIndexB;
   int pathStepA;
   int cursor;
   ScriptPlayer activeScript;
   int scrollOffset;
   boolean textDirty;
   int textOffset;
   boolean updatePending;
   Animation bottomPanel;
   int gemIndex;
   int gemSlot;
   boolean itemListOpen;
   boolean lowerRow;
   boolean hintShown;
   boolean bossPending;
   int equipStep;
   ScriptPlayer scriptName;
   ScriptPlayer confirmMenu;
   Item activeSkill;
   Item craftingItem;
   boolean gemMode;
   boolean progressRunning;
   char[] detailLines;
   char[] ownerName;
   boolean battleFlagD;
   int buyMode;
   int cameraX;
   char[] labelD;
   char[] labelE;
   boolean battleRunning;
   char[] labelA;
   char[] labelB;
   char[] labelC;
   int cameraY;
   boolean showDetail;
   int detailOffset;
   Item[] itemList2;
   int itemCursor;
   char[] levelPrefix;
   char[] skillPrefix;
   char[] effectName;
   char[] effectDesc;
   char[] itemStateText;
   Item selectedItem;
   private int overlayColor;
   private boolean overlayVisible;
   private boolean shakeActive;
   private int shakeCounter;
   Animation effectAnimation;
   int[] tempValues;
   int[] tempOffsets;
   boolean waiting;
   Animation hitAnimation;
   int[] colorTable;
   int baseY;
   boolean hasPartner;
   int timerA;
   int animFrame;
   int timerC;
   boolean busy2;
   final int rowCount;
   final int columnCount;
   int activeHead;
   char[][] chatLines;
   int chatIndex;
   int chatHead;
   int chatCount;
   int highlightIndex;
   /** 属性加成 */
   final int[] gemBonuses;
   final short[] equipIdsA;
   final short[] equipIdsB;
   final short[] gridIdsC;
   final short[] gridIdsD;
   final short[] armorIds;
   boolean subMenuOpen;
   int menuState;
   int focusRow;
   int focusCol;
   final int itemLimit;
   boolean dirty;
   Controller controller;
   BitmapFont textRenderer;
   Animation battleView;
   StringTable stringTable;
   MessageBox messageBox;

  private void drawTicker2(Graphics g) {
    if (this.textDirty) {
      char[] line = this.chatLines[this.chatIndex];
      int textWidth = this.textRenderer.measureText(line);
      // The outer box is the text width plus 14 px and the inner fill is 4 px narrower. Example:
      // 60 px of text gives a 74 px box with a 70 px fill.
      int boxWidth = textWidth + 4 + 10;
      g.setColor(0xffd76b);
      g.fillRect(3, 125 - this.textOffset, boxWidth, 30);
      g.setColor(0x81b10);
      g.fillRect(5, 125 - this.textOffset + 2, boxWidth - 4, 26);
      g.setColor(0xffffff);
      this.textRenderer.drawChars(g, line, 10, 132 - this.textOffset);
      // The line scrolls up 3 px per frame and moves to the next after 10 frames (30 px).
      if (this.textOffset < 30) {
        this.textOffset = this.textOffset + 3;
        if (this.textOffset >= 30) {
          this.textOffset = 0;
          this.chatIndex += 1;
          // chatLines is used as a ring of 100 entries.
          if (this.chatIndex >= 100) {
            this.chatIndex = 0;
          }
          this.chatCount = this.chatCount - 1;
          // When the last queued line finishes, the ring is reset to its start.
          if (this.chatCount == 0) {
            this.textDirty = false;
            this.chatIndex = 0;
            this.chatHead = 0;
          }
        }
      }
    }
  }

   private final void handleGuideKey(int keyCode) {
      switch(buyMode) {

          case 0:
              if (keyCode == -5 || keyCode == 53) {
                  messageBox.close();
                  buyMode = 1;
                  // Each areas entry is a character count for one colour segment, paired with
                  // colors at the same index, and together they must cover the text: 12+2+5+6+6 =
                  // 31 characters here.
                  char[] text = "灵气下降，就会影响法宝的状态，从而降低终结技和特效的触发几率。"
                          .toCharArray();
                  int[] areas = new int[] { 12, 2, 5, 6, 6 };
                  int[] colors = new int[] { 0xffffff, 0xff0000, 0xffffff, 0xff0000, 0xffffff };
                  messageBox.showColoredText(text, areas, colors);
              }
              break;
          case 1:
              if (keyCode == -5 || keyCode == 53) {
                  messageBox.close();
                  buyMode = 2;
                  char[] text = "目前法宝处于一般的状态，使用补气石能够补充法宝的灵气，从而将法宝回到全盛状态。"
                          .toCharArray();
                  // The counts sum to 39, the length of this text.
                  int[] areas = new int[] { 6, 2, 26, 2, 3 };
                  int[] colors = new int[] { 0xffffff, 0xff0000, 0xffffff, 0xff0000, 0xffffff };
                  messageBox.showColoredText(text, areas, colors);
              }
              break;
          case 2:
              if (keyCode == -5 || keyCode == 53) {
                  messageBox.close();
                  buyMode = 3;
                  focusCol = 4;
                  focusRow = -1;
                  // 找补气石
                  int cursor = 0;
                  for (int i = 0, n = itemList2.length; i < n; i++) {
                      if (itemList2[i].getTemplateId() == 125) {
                          cursor = i;
                          break;
                      }
                  }
                  // 超出一页时滚动列表
                  if (cursor >= 9) {
                      itemCursor = cursor - 9 + 1;
                      cursor -= itemCursor;
                  }
                  focusRow = cursor;
                  resetDialog();
                  char[] text = "选择补气石后，触摸确定键，选择使用选项".toCharArray();
                  // The counts sum to 19, the length of this text.
                  int[] areas = new int[] { 9, 3, 3, 2, 2 };
                  int[] colors = new int[] { 0xffffff, 0xff0000, 0xffffff, 0xff0000, 0xffffff };
                  messageBox.showColoredText(text, areas, colors);

              }
              break;
          case 3:
              if (keyCode == -5 || keyCode == 53) {
                  messageBox.close();
                  showItemTip(selectedItem);
                  messageBox.showPlainMessage("选择使用选项".toCharArray());
                  buyMode = 4;
              }
              break;
          case 4:
              if (keyCode == -5 || keyCode == 53) {
                  messageBox.close();
                  applyAction();
                  messageBox.showPlainMessage(
                          "补气石使用完毕，返回到装备法宝处，可查看现有法宝状态".toCharArray());
                  buyMode = 5;
              }
              break;
          case 5:
              if (keyCode == -5 || keyCode == 53) {
                  messageBox.close();
                  refreshSkillIndex();
                  battleFlagD = false;
                  // This flag is static, so completing the guide is shared by every screen
                  // instance.
                  rechargeGuideDone = true;
                  messageBox.callback = this;
                  messageBox.offsetY = 0;
              }
              break;
          default:
              break;
      }
   }

    private final void loadItemInfo(int selectedIndex, int buyIndex) {
        this.showDetail = false;
        Hero hero = Game.hero;

        short itemId = -1;
        switch (selectedIndex) {
        case 0:
            itemId = gridIdsC[buyIndex];
            break;
        case 1:
            // In tabs 1 to 3, row 0 is a fixed template id, and row n reads element n - 1 of that
            // tab's array.
            itemId = buyIndex == 0 ? 9 : equipIdsA[buyIndex - 1];
            break;
        case 2:
            itemId = buyIndex == 0 ? 16 : equipIdsB[buyIndex - 1];
            break;
        case 3:
            itemId = buyIndex == 0 ? 126 : gridIdsD[buyIndex - 1];
            break;
        case 4: {
            // itemCursor is the list scroll offset, so the slot is the absolute index in
            // itemList2.
            int slot = this.itemCursor + buyIndex;
            Item temp1 = null;
            if (itemList2 != null && slot < itemList2.length) {
                temp1 = itemList2[slot];
            }
            if (temp1 == null) {
                this.selectedItem = null;
            } else {
                itemId = temp1.getTemplateId();
            }
            break;
        }
        default:
            break;
        }

        // showDetail is cleared on entry and set again on every exit, including when no item
        // resolves.
        if (itemId < 0) {
            this.showDetail = true;
            return;
        }

        Item buff = hero.getBuff(itemId);
        this.selectedItem = buff;
        if (buff == null) {
            this.showDetail = true;
            return;
        }

        int type = buff.getType();
        switch (type) {
        case 1:
        case 2: {
            int[] values = buff.computeStats(buff.level);

            this.detailOffset = -10;

            StringBuffer strBuf1 = new StringBuffer();

            this.stringTable.appendString((short) 154, strBuf1);
            strBuf1.append(':').append(buff.template.name);
            this.effectName = strBuf1.toString().toCharArray();

            StringBuffer strBuf2 = new StringBuffer();

            if (type == 1) {
                strBuf2.append(this.levelPrefix);
                strBuf2.append(values[0]);
            } else {
                strBuf2.append(this.skillPrefix);
                strBuf2.append(values[1]);
            }
            this.effectDesc = strBuf2.toString().toCharArray();
            this.showDetail = true;
            break;
        }
        case 3:
        case 4: {
            StringBuffer strLabel = new StringBuffer();
            // For type 4 only effectName is rewritten; effectDesc and itemStateText keep their
            // previous contents.
            if (type == 4) {
                this.stringTable.appendString((short) 151, strLabel);
            } else {
                this.stringTable.appendString((short) 152, strLabel);
            }
            strLabel.append(':').append(buff.durability).append('/').append(500);
            this.effectName = strLabel.toString().toCharArray();

            if (type == 3) {
                StringBuffer degreeBuf = new StringBuffer();
                this.stringTable.appendString((short) 153, degreeBuf);
                degreeBuf.append(':');
                // Durability is shown out of 500. 0 gives 0%, 1 to 199 gives 30%, 200 to 399 gives
                // 50%, and 400 or more gives 100%. The state text uses the same bands.
                if (buff.durability == 0) {
                    degreeBuf.append(0);
                } else if (buff.durability < 200) {
                    degreeBuf.append(30);
                } else if (buff.durability < 400) {
                    degreeBuf.append(50);
                } else {
                    degreeBuf.append(100);
                }
                degreeBuf.append('%');
                this.effectDesc = degreeBuf.toString().toCharArray();

                StringBuffer stateBuf = new StringBuffer();
                stateBuf.append("状态:");
                if (buff.durability == 0) {
                    stateBuf.append("休眠");
                } else if (buff.durability < 200) {
                    stateBuf.append("疲倦");
                } else if (buff.durability < 400) {
                    stateBuf.append("一般");
                } else {
                    stateBuf.append("全盛");
                }
                this.itemStateText = stateBuf.toString().toCharArray();
            }
            this.showDetail = true;
            break;
        }
        default:
            if (buff.isInstantType()) {
                // Type 7 gets a fixed label instead of its own description.
                if (buff.getType() == 7) {
                    this.effectName = "任务物品".toCharArray();
                    this.showDetail = true;
                    return;
                }
                this.effectName = buff.describe().toCharArray();
                // An empty description falls back to the template text.
                if (this.effectName == null || this.effectName.length == 0) {
                    this.effectName = buff.template.description;
                }
                this.showDetail = true;
                break;
            }
            this.showDetail = true;
            break;
        }
    }

  /** 绘制飘字数字（按链表顺序） */
  private void drawSlots(Graphics g) {
    int cnt = this.messageCount;
    if (cnt != 0) {
      // Entries form a linked list through messageNextIndex, starting at activeHead and ending at
      // a negative index.
      for (int i = this.activeHead; i >= 0; i = this.messageNextIndex[i]) {
        int dir = this.moveData[i];

        BaseSprite me = this.messageEntries[i];
        int hpx = me.posX - this.cameraX;
        int off = this.mapData[i];
        byte ln = this.messageLengths[i];
        if (this.cellFlags[i]) {
          int py = me.posY - this.messageTimers[i] - this.largeDigitHeader.getHeight()
              - this.largeDigitImage.getHeight() - this.cameraY + 0;

          g.drawImage(this.largeDigitHeader, hpx - (this.largeDigitHeader.getWidth() >> 1), py, 0);
          // Digits are drawn right to left, so the first byte at off is the rightmost digit. Each
          // digit is cut from a strip at digit * 25. Example with 3 digits: the first x is hpx +
          // 12, then hpx - 10, then hpx - 32, because a step of 22 overlaps 3 px.
          int px = (ln * 25 >> 1) + hpx;
          px -= 25;
          int yy = py + this.largeDigitHeader.getHeight();
          for (int cc = 0; cc < ln; cc++) {
            DrawUtil.drawClip(g, this.largeDigitImage, px, yy, this.messageBytes[off + cc] * 25, 0, 25,
                this.largeDigitImage.getHeight());
            px -= 22;
          }
          return;
        }

        int py = me.posY - this.messageTimers[i] - this.cameraY - dir + 0;
        // Small digits use 17 px cells stepped by 15 px. Their height is also lifted by the
        // entry's moveData value.
        int px = (ln * 17 >> 1) + hpx;
        px -= 17;

        for (int cc = 0; cc < ln; cc++) {
          DrawUtil.drawClip(g, this.smallDigitImage, px, py, this.messageBytes[off + cc] * 17, 0, 17, 17);
          px -= 15;
        }
      }
    }
  }

  private void drawPanel(Graphics g) {
    if (!this.finished)
      return;
    /** 初始化 */
    dirty = false;

    int bt = this.screenHeight - 77 + 26;
    int only = this.screenWidth - 40 + 20;
    /** 剧本框绘制位置 */
    int postStartY = this.screenHeight - 84 + 10;

    if (this.lastKey > 0) {
      this.battleView.posY = postStartY - this.animFrame;
      this.battleView.posX = this.timerA;
      this.battleView.drawIfVisible(g, 0, 0);
    }
    int tx, ty;
    /** 绘制分割线 */
    g.setColor(0);
    g.drawLine(0, postStartY, this.screenWidth, postStartY);
    itemMsgEx: {
      int tx2 = 0;
      for (int i = 0; i < 6; i++) {
        /** 绘制分隔象素 */
        g.drawImage(this.iconSkill, tx2 + 10, postStartY, 0);
        tx2 += this.iconSkill.getWidth();
      }
    }
    /** 绘制左右两侧背景（右侧为镜像） */
    g.drawImage(this.backBuffer, 0, postStartY, 0);
    // Transform 2 is the MIDP mirror transform.
    DrawUtil.drawRegion(g, this.backBuffer, 0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight(), 2,
        this.screenWidth - this.backBuffer.getWidth(), postStartY, 0);
    tx = 3;
    int u21 = this.headerImage.getWidth() << 1;
    if (this.hasPartner)
      if (this.lastKey > 0) {
        tx = this.screenWidth - this.headerImage.getWidth();
      }

    ty = postStartY - this.headerImage.getHeight() + (8 / 4);
    g.drawImage(this.headerImage, tx, ty, 0);

    g.setColor(0xffffff);
    // The hint is centred over twice the header width, then shifted left by half a header width.
    tx = ((u21 - this.textRenderer.measureText(this.hintChars)) >> 1) + tx;
    this.textRenderer.drawCharsAt(
        g,
        this.hintChars,
        0, this.hintChars.length,
        tx - (this.headerImage.getWidth() >> 1),
        ty + 8);
    /** 展开动画 */
    if (this.timerC >= this.screenWidth)
      this.busy2 = false;
    else {
      // The panel opens 200 px per frame up to the screen width. On a 240 px screen that takes two
      // frames, and busy2 is cleared on the third.
      this.timerC += 200;
      if (this.timerC > this.screenWidth)
        this.timerC = this.screenWidth;
      if (this.hasPartner)
        this.timerA += 24;
      else
        this.timerA -= 24;
    }
    int ii = this.moveTargetX;
    int jj = this.pathIndexB;
    tx = 20;
    // White segments are drawn dark and all others red, each with a light outline.
    int color = this.charColors[ii] == (0xffffff) ? 0x403744 : 0xf8382f;

    /** 逐字打印两行文本：高16位为起始位置，低7位为长度，0x80为换行标志 */
    int by = this.charPositions[ii] >> 16;
    int bl = this.charPositions[ii] & 0x7f;
    boolean cr = (this.charPositions[ii] & 0x80) != 0;
    int len = this.charPositions.length;
    // At most two lines of 22 px are drawn, wrapping at screenWidth - 20. Where the text stops is
    // kept in pathStepA and cursor.
    for (int lineNumEc = 0; lineNumEc < 2;) {
      char ch = this.lineBufferB[by + jj];
      int charWidth = this.textRenderer.getCharWidth(ch);
      if (tx + charWidth > only) {
        tx = 20;
        bt += 22;
        lineNumEc += 1;
        if (lineNumEc >= 2)
          break;
      }

      this.textRenderer.drawOutlinedGlyph(g, ch, tx, bt, color, 0xfffae8);

      tx += charWidth;

      jj += 1;
      if (jj >= bl) {
        jj = 0;
        if (cr) {
          tx = 0;
          bt += 22;
          lineNumEc += 1;
        }
        if (++ii < len) {
          by = this.charPositions[ii] >> 16;
          bl = this.charPositions[ii] & 0x7f;
          cr = (this.charPositions[ii] & 0x80) != 0;
          color = this.charColors[ii] == (0xffffff) ? 0x403744 : 0xf8382f;
        } else {
          break;
        }
      }
    }

    this.pathStepA = ii;
    this.cursor = jj;
    // The follow-on animation plays only while text segments remain.
    if (this.pathStepA < len) {
      this.nextScene.drawIfVisible(g, 0, 0);

      this.nextScene.step();
    }
  }

  /**
   * Returns true when the key was consumed by the current step, false for steps without handling.
   */
  private final boolean handleEquipKey(int keyCode) {
    boolean ret = true;
    Hero hero = Game.hero;
    switch (this.equipStep) {
    case 1: {
      if (keyCode == -5 || keyCode == 53) {
        this.messageBox.close();
        this.battleRunning = false;
        equipStep = 12;
        // The running script is parked in confirmMenu while scriptName plays. Step 6 puts it back
        // and clears the field, so the two steps must pair.
        confirmMenu = Game.currentScript;
        Game.currentScript = this.scriptName;
        this.messageBox.callback = this;
      }
      break;
    }
    case 2: {
      // Only the '9' key (57) is accepted here. Any other key returns false so the caller can
      // handle it.
      if (keyCode == 57) {
        Game.hero.rage = 0;
        hintShown = false;
        messageBox.close();
        hero.startAttackAction();
        messageBox.callback = null;
        equipStep = 20;
      } else
        ret = false;

      break;
    }
    case 3: {
      if (keyCode == -5 || keyCode == 53) {
        messageBox.close();
        equipStep = 4;
        hero.rage = 100;
        onStart2();
      }
      break;
    }

    case 5: {
      if (keyCode == -5 || keyCode == 53) {
        equipStep = 6;
        messageBox.close();
        // Three of item 127 are added before the tip is shown, so the tip refers to stock the hero
        // already holds.
        Game.hero.addBuffCount((short) 127, 3);
        Frame skillItem = Game.findItem((short) 127);
        messageBox.showItemTip(true, skillItem, 1, 3);
      }
      break;
    }
    case 6: {
      if (keyCode == -5 || keyCode == 53) {
        equipStep = 7;
        messageBox.close();
        battleFlagC = true;
        bossPending = false;
        messageBox.callback = this;
        Game.currentScript = this.confirmMenu;
        this.confirmMenu = null;
      }
      break;
    }

    case 10: {
      if (keyCode == -5 || keyCode == 53) {
        messageBox.close();
        showWeaponTeaching();
        equipStep = 5;
        // This step reports the key as not consumed even after acting.
        ret = false;
      }
      break;
    }
    case 11: {
      if (keyCode == -5 || keyCode == 53) {
        messageBox.close();
        equipStep = 1;
        messageBox.showPlainMessage(
            "神器已装备".toCharArray());
      }
      break;
    }
    default:
        ret = false;

    }
    return ret;
  }

  private void drawPointer(Graphics g) {
    if (this.flushPending) {
      this.pointerAnimation.posX = Game.hero.heroX;
      // The pointer sits 40 px below the hero and disappears after its last frame.
      this.pointerAnimation.posY = Game.hero.heroY + 40;
      this.pointerAnimation.drawIfVisible(g, this.cameraX, this.cameraY);
      this.pointerAnimation.advanceTick();
      if (this.pointerAnimation.isLastFrame()) {
        this.flushPending = false;
      }

    }
  }

    private final char[] getLabel(int index) {
        char[] label;
        switch (index) {
        case 0:
            label = this.labelA;
            break;
        case 1:
            label = this.labelB;
            break;
        case 2:
            label = this.labelC;
            break;
        case 3:
            label = this.labelD;
            break;
        case 4:
            label = this.labelE;
            break;
        default:
            // Indexes outside 0 to 4 return null.
            label = null;
            break;
        }
        return label;
    }

  private final void handleKey4(int keyCode) {
    if (!this.subMenuOpen) {
      handleGameKey(keyCode);
    } else {
      dispatchMode(keyCode);
    }
  }

  private void drawHint3(Graphics g) {
    if (this.board != null) {
      g.setColor(this.board.id);
      g.setFont(BitmapFont.layout);
      int len = this.board.lineRanges.length;
      int x = this.screenWidth >> 1;
      int y = this.screenHeight >> 1;
      int dy = 0;
      // lineRanges holds pairs of start and length. Anchor 33 is HCENTER | TOP.
      for (int i = 0; i < len; i += 2) {
        g.drawChars(this.board.chars, this.board.lineRanges[i],
            this.board.lineRanges[i + 1],
            x,
            y + dy,
            33);
        dy += BitmapFont.layout.getHeight();
      }
      g.setFont(BitmapFont.layout);

      this.comboCount += 1;
      // The board stays for 31 frames and is then dropped.
      if (this.comboCount > 30) {
        this.board = null;
        this.comboCount = 0;
      }
    }
  }

  private final void dispatchMode(int keyCode) {
    // Only menu states 1 to 6 route keys; any other state ignores them.
    switch (this.menuState) {
    case 1: {
      handleKey2(keyCode);
      break;
    }
    case 2: {
      handleUpgradeKey(keyCode);
      break;
    }
    case 3: {
      handleKey(keyCode);
      break;
    }
    case 4: {
      handleNavigationKey(keyCode);
      break;
    }
    case 5: {
      handleCommand(keyCode);
      break;
    }
    case 6: {
      handleModeKey(keyCode);
      break;
    }
    default:
      break;
    }
  }

  private void drawOverlay(Graphics g) {
      if (overlayVisible) {
        g.setColor(this.overlayColor);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      }
  }

/**
 * Keys are read only while bottomPanel.sequence is 0; sequences 1 and 2 play the success and
 * failure results and swallow all input. Keys -6, -5 and the '5' key (53) confirm; the other
 * negative codes are paired with '6', '4', '8' and '2'.
 */
private final void handleUpgradeKey(int keyCode) {
    switch (this.bottomPanel.sequence) {
    default:
        return;
    case 0:
        break;
    }
    boolean success;
    int cost;
    switch (keyCode) {
    default:
        return;
    // The first back press only leaves gem mode. A second press closes the sub menu and clears the
    // whole upgrade selection.
    case -7:
        if (gemMode) {
            gemMode = false;
            refreshUpgrade();
            return;
        }
        subMenuOpen = false;
        craftingItem = null;
        gemSlot = 0;
        detailLines = null;
        activeSkill = null;
        highlightIndex = -1;
        gemIndex = 0;
        lowerRow = false;
        return;
    case -6:
    case -5:
    case 53:
        if (!gemMode) {
            highlightIndex = gemIndex;
            itemListOpen = lowerRow;
            if (activeSkill == null) {
                final char[] noItemTip = stringTable.getString((short) 148);
                messageBox.showPlainMessage(noItemTip);
                return;
            }
            gemMode = true;
            updatePreview();
            return;
        }
        // The checks run in this order: max level, then no crafting item, then gold. The balance
        // is only touched after all three pass.
        if (!progressRunning) {
            messageBox.showMessage("已经升到满级，无法再升级了");
            return;
        }
        if (craftingItem == null) {
            final char[] insufficientTip = stringTable.getString((short) 150);
            messageBox.showPlainMessage(insufficientTip);
            return;
        }
        // Cost is (level - 1) * 200, fixed at 1500 from level 8: level 1 costs 0, level 5 costs
        // 800, level 7 costs 1200. hero.totalDamage is the balance it is checked against and taken
        // from.
        cost = (activeSkill.level - 1) * 200;
        if (activeSkill.level >= 8) {
            cost = 1500;
        }
        Hero hero = Game.hero;
        if (hero.totalDamage < cost) {
            showNoGoldNotice();
            return;
        }
        // With gemSlot 0 the upgrade always succeeds. Otherwise it succeeds when random(1, 100) <=
        // gemBonuses[level - 1], so level must be between 1 and gemBonuses.length.
        if (gemSlot != 0) {
            int baseRate = gemBonuses[activeSkill.level - 1];
            if (Game.random(1, 100) <= baseRate) {
                success = true;
            } else {
                success = false;
            }
        } else {
            success = true;
        }
        if (success) {
            bottomPanel.sequence = 1;
        } else {
            bottomPanel.sequence = 2;
        }
        bottomPanel.reset();
        // The cost is taken on both success and failure.
        hero.totalDamage -= cost;
        return;
    case -4:
    case 54:
        if (gemMode) {
            if (gemSlot < armorIds.length - 1) {
                gemSlot++;
                updatePreview();
            }
            return;
        }
        if (lowerRow) {
            // gemIndex may reach the array length because index 0 is a fixed item and index n maps
            // to element n - 1.
            if (gemIndex < equipIdsB.length) {
                gemIndex++;
                refreshUpgrade();
            }
            return;
        }
        if (gemIndex < equipIdsA.length) {
            gemIndex++;
            refreshUpgrade();
        }
        return;
    case -3:
    case 52:
        if (gemMode) {
            if (gemSlot > 0) {
                gemSlot--;
                updatePreview();
            }
            return;
        }
        if (gemIndex > 0) {
            gemIndex--;
            refreshUpgrade();
        }
        return;
    case -2:
    case 56:
        if (!gemMode && !lowerRow) {
            lowerRow = true;
            // The lower row can hold fewer entries, so the index is clamped before moving down.
            if (gemIndex > equipIdsB.length) {
                gemIndex = equipIdsB.length;
            }
            refreshUpgrade();
        }
        return;
    case -1:
    case 50:
        if (!lowerRow && !gemMode) {
            subMenuOpen = false;
            return;
        }
        if (!gemMode) {
            if (lowerRow) {
                lowerRow = false;
                refreshUpgrade();
            }
            return;
        }
        return;
    }
}

  /** 屏幕震动：每帧交替上下平移 */
  private void applyShake(Graphics g) {
    if (shakeActive) {
      shakeCounter++;
      // The sign alternates every frame while shake is on, moving by 3 px either way.
      if ((shakeCounter & 1) == 0) {
        g.translate(0, 3);
      } else {
        g.translate(0, -3);
      }
    }
  }

  private final void selectItem(int index) {
      short itemId;
      if (lowerRow) {
          if (index == 0) {
              // 0x10 and 9 are the same fixed row-0 ids used by loadItemInfo tabs 2 and 1.
              itemId = 0x10;
          } else {
              itemId = equipIdsB[index - 1];
          }
      } else if (index == 0) {
          itemId = 9;
      } else {
          itemId = equipIdsA[index - 1];
      }
      activeSkill = Game.hero.getBuff(itemId);
      // With no matching buff, progressRunning and ownerName keep their previous values.
      if (activeSkill != null) {
          progressRunning = activeSkill.hasTimeLimit();
          StringBuffer sb1 = new StringBuffer();
          int values[] = activeSkill.computeStats(activeSkill.level);
          if (activeSkill.getType() == 1) {
              sb1.append(levelPrefix);
              sb1.append(values[0]);
          } else {
              sb1.append(skillPrefix);
              sb1.append(values[1]);
          }
          ownerName = sb1.toString().toCharArray();
      }
  }
}
