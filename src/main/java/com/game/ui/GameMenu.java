/*
 * Runs the in-game purchase menu: a paged main menu of products, an order screen, a story/message
 * screen, a loading box and result text. All of it is painted by paint and driven by
 * handleKeyPressed and handlePointerPressed, which dispatch on boolean state flags in a fixed
 * priority. Product data comes from the "/sms.fs" resource, and purchase flags persist in the
 * "fishflyarpg3" record store. An order flows from setMenuMode to startOrder or startPayment, then
 * a confirm key, onMenuSelect and mmOrder. The result returns through the PayCallback method
 * showMessage, where code 0 applies the reward and saves. initGame must run before any painting or
 * input.
 */
package com.game.ui;

import android.content.Intent;
import android.util.Log;

import app.pay.PayOption;
import app.task.PayCallback;

import com.velrizo.mmpay.IAPListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import mm.purchasesdk.Purchase;

public class GameMenu
  implements PayCallback
{
  /**
   * Purchase flags are static, so every menu instance shares them; saveSettings and loadSettings
   * write and read them, together with upgradeCount and two Item fields, in one fixed order.
   */
  static boolean boughtExpBoost;
  static boolean boughtGoldBoost;
  static boolean boughtMapUnlock;
  static boolean boughtTreasureA;
  static boolean boughtTreasureB;
  static boolean boughtTreasureC;
  static boolean boughtWeaponPack;
  static boolean allStoryUnlocked;
  /**
   * Number of upgrade purchases so far; applyPurchase picks the upgrade reward tier from it after
   * incrementing.
   */
  static int upgradeCount;
  /**
   * Starts true and stays so until loadSettings overwrites it from a stored record.
   */
  static boolean levelLimitRemoved = true;
  static boolean saveUnlocked;
  // The soft-key labels as UTF-8 bytes: "确定" and "返回" under the order and pay screens, "返回" and
  // "发送" under the story screen, whose right key (-7) sends.
  static final byte[] encodedPartF = { -25, -95, -82, -27, -82, -102 };
  static final byte[] encodedPartG = { -24, -65, -108, -27, -101, -98 };
  static final byte[] encodedPartH = { -24, -65, -108, -27, -101, -98 };
  static final byte[] encodedPartI = { -27, -113, -111, -23, -128, -127 };
  /**
   * Parallel arrays indexed by variant slot, not by record index; recordIndexMap turns a record
   * index into its first slot.
   */
  char[][] recordFullNames;
  char[][] recordHints;
  int[] recordPrices;
  int[] recordCosts;
  private int pendingCode;
  /**
   * One count per record, all zero after loadRecords; loadSmsCounts replaces the array when the
   * "smsCount" store holds data.
   */
  int[] smsCounts;
  int smsTotal;
  /**
   * Record index of the product being ordered; startOrder, refreshOrderText and startPayment look
   * up its name and prices by it.
   */
  int currentPayIndex;
  char[] shopHeader;
  /**
   * While true, key and pointer input is ignored and paint draws the loading box over everything
   * else.
   */
  boolean payPending;
  char[] loadingText;
  char[] hintText;
  char[] hintText2;
  boolean inPayDialog;
  char[] storyText;
  boolean menuActive;
  String orderSuffix;
  /**
   * Slot in Game.config.payRecords, chosen by menu mode in setMenuMode (version "2" only);
   * startPayment reads and rewrites that slot.
   */
  private int payKind;
  private int pendingFlag;
  /**
   * Text handed in through showStatus or setResultText; startOrder copies it into
   * orderDescription, and refreshOrderText into the selected item text.
   */
  private String pendingText;
  char[] confirmText;
  char[] confirmButton;
  char[] cancelButton;
  boolean showingMessage;
  char[] messageText;
  /**
   * When true, the order screen shows a two-row list with a separate scrollable text box for the
   * selected row.
   */
  boolean inShopList;
  char[][] menuItems;
  char[][] menuItemTexts;
  int selectedIndex;
  /**
   * Set when the order is confirmed; the next paint of the order screen calls mmOrder once and
   * clears it.
   */
  boolean pendingRedraw;
  /**
   * Product mode from setMenuMode; it picks payKind, currentPayIndex and the reward granted in
   * applyPurchase.
   */
  int menuMode;
  Image headerImage;
  Image listBgImage;
  Image itemImage;
  private Image arrowImage;
  Image scrollBarImage;
  Image borderImage;
  Image unusedImageA;
  Image unusedImageB;
  Image scrollKnobImage;
  Image unusedImageC;
  Image buttonImage;
  boolean inItemMenu;
  boolean showingText;
  int tempCounter;
  int menuHeight = 110;
  /**
   * Font lines that fit in the list text box: with a font height of 20, (110 - 10) / 20 = 5.
   * BitmapFont.deviceFont must exist before construction.
   */
  int linesPerPage = (menuHeight - 10) / BitmapFont.deviceFont.getHeight();

  /**
   * Line offset into the text being drawn; each draw shifts the text's start y up by scrollOffset
   * font lines.
   */
  int scrollOffset;
  int payStep;
  public ScriptPlayer dialog;
  // The product a script's purchase prompt asks for; its "yes" answer orders it through setMenuMode.
  int purchaseId;
  char[][] textTable;
  /**
   * Main-menu entry 0..8; up and down wrap it at both ends.
   */
  int selectedRecord;
  /**
   * Maps a main-menu entry to a menu mode, e.g. entry 3 to mode 4 and entry 7 to mode 8. Entries 0
   * and 8 never reach it, since handleCommand returns first for them.
   */
  final int[] slotMap = { 0, 1, 2, 4, 5, 6, 7, 8 };

  final int menuSize = 9;
  final String archiveName = "fishflyarpg3";
  int recordCount;
  char[][] recordNames;
  int[] recordIndexMap;
  int groupCount;
  /**
   * -1 means no save record exists yet, so saveSettings adds one and stores its id here.
   */
  int recordId = -1;
  /**
   * Cycles 0, 1, 2 in drawLoading.
   */
  int flashTimer = 0;
  int tickCounter = 0;
  /**
   * Item ids handed out at random by the upgrade purchase.
   */
  final short[] luckyItemIds = { 34, 35, 36, 38 };
  public boolean savingRecord = false;
  /**
   * First main-menu entry shown; four rows are visible, so pageOffset 0..5 covers entries 0..8.
   */
  int pageOffset = 0;
  /**
   * Pixel width of each entry's label strip in listBgImage, used to centre it in its row.
   */
  int[] itemWidths = { 106, 106, 106, 156, 156, 106, 130, 180, 
    106, 106 };

  /**
   * Row 0..3 under the pointer, or -1 for none; that row's background is left undrawn.
   */
  int hoverIndex = -1;
  String[] menuLabels = { "全部剧情", "购买金钱", 
    "购买升级", "购买复活", "双倍经验", "双倍金钱", 
    "购买神水", "购买神化石", "购买究极补气石", 
    "购买8级龙吟宝剑", "购买聚灵珠", "11", "12", 
    "13", "购买8级天衍之峰", "购买8级七星龙渊剑", 
    "购买8级上古赤霄剑", "购买金钱" };

  char[] titleText;
  char[] subtitleText;
  char[] leftButtonText;
  char[] rightButtonText;
  char[] storyLeftText;
  char[] storyRightText;
  char[] orderDescription;
  char[] messageBody;
  BitmapFont textRenderer;

  /**
   * Maps PayOption.payIndex to a billing code and places the order through the purchase SDK
   * singleton with the listener held by PayOption. The result arrives through that listener, not
   * here. Exceptions are printed and swallowed, so a failed order leaves the screen state
   * unchanged.
   */
  public void mmOrder() {
    String orderKey = "";
    Log.v("mmOrder", "payIndex=" + PayOption.payIndex);
    // Maps the pay index to the billing code slot.
    int orderIndex = 2;
    // Examples: pay index 17 gives slot 1 (PAYCODE_02), 6 gives slot 5 (PAYCODE_06), 0 gives slot
    // 0, and 13 gives slot 8 (PAYCODE_09). Any other index, such as 2 or 9, keeps slot 2
    // (PAYCODE_03).
    if (PayOption.payIndex == 17)
      orderIndex = 1;
    else if ((PayOption.payIndex >= 4) && (PayOption.payIndex <= 8))
      orderIndex = PayOption.payIndex - 1;
    else if (PayOption.payIndex == 0)
      orderIndex = 0;
    else if (PayOption.payIndex == 13)
      orderIndex = 8;
    // Slot n always maps to PAYCODE_0(n+1), and orderIndex is always 0..8, so orderKey is always
    // set.
    switch (orderIndex) {
    case 0:
      orderKey = "PAYCODE_01";
      break;
    case 1:
      orderKey = "PAYCODE_02";
      break;
    case 2:
      orderKey = "PAYCODE_03";
      break;
    case 3:
      orderKey = "PAYCODE_04";
      break;
    case 4:
      orderKey = "PAYCODE_05";
      break;
    case 5:
      orderKey = "PAYCODE_06";
      break;
    case 6:
      orderKey = "PAYCODE_07";
      break;
    case 7:
      orderKey = "PAYCODE_08";
      break;
    case 8:
      orderKey = "PAYCODE_09";
      break;
    }

    try {
      Purchase mPurchase = Purchase.getInstance();
      IAPListener mListener = PayOption.cmListener;
      mPurchase.order(Game.context, orderKey, mListener);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Draws a full-width panel from top: a banded border strip across the first ten rows, the fill
   * colour between, and the same strip mirrored at the bottom ending at top + height. Corner
   * ornaments follow. The corner box is widened by 2 on each side so the ornaments land at the
   * screen edges.
   */
  private final void drawFrame(Graphics g, int top, int height)
  {
    int i = Screen.width;
    g.setColor(0);
    g.fillRect(0, top, i, 2);
    g.setColor(16310097);
    g.drawLine(0, top + 2, i, top + 2);
    g.setColor(8394752);
    g.fillRect(0, top + 3, i, 5);
    g.setColor(0);
    g.drawLine(0, top + 3 + 5, i, top + 3 + 5);
    g.setColor(9064193);
    g.drawLine(0, top + 3 + 5 + 1, i, top + 3 + 5 + 1);
    g.setColor(14600081);
    g.fillRect(0, top + 3 + 5 + 2, Screen.width, height - 10);
    g.setColor(9064193);
    g.drawLine(0, top + height - 9, i, top + height - 9);
    g.setColor(0);
    g.drawLine(0, top + height - 8, i, top + height - 8);
    g.setColor(8394752);
    g.fillRect(0, top + height - 7, i, 5);
    g.setColor(16310097);
    g.drawLine(0, top + height - 7 + 5, i, top + height - 7 + 5);
    g.setColor(0);
    g.fillRect(0, top + height - 7 + 5 + 1, i, 2);
    drawCorners(g, -2, top, Screen.width + 4, height + 1);
  }

  /**
   * Draws borderImage at all four corners, each inset 2 pixels from the given box. The top-left
   * copy is untransformed; the other three pass transform arguments 2, 7 and 1 to
   * DrawUtil.drawRegion.
   */
  private final void drawCorners(Graphics g, int x, int y, int width, int height) {
    g.drawImage(borderImage, x + 2, y + 2, 0);
    DrawUtil.drawRegion(g, borderImage, 0, 0, borderImage.getWidth(), borderImage
      .getHeight(), 2, x + width - borderImage.getWidth() - 2, y + 2, 
      0);
    DrawUtil.drawRegion(g, borderImage, 0, 0, borderImage.getWidth(), borderImage
      .getHeight(), 7, x + width - borderImage.getWidth() - 2, y + height - borderImage
      .getHeight() - 2, 0);
    DrawUtil.drawRegion(g, borderImage, 0, 0, borderImage.getWidth(), borderImage.getHeight(), 1, x + 2, y + height - borderImage.getHeight() - 2, 0);
  }

  /**
   * Places the two labels 6 pixels in from each side of the box, 30 pixels above its bottom edge.
   */
  private final void drawButtonBar(Graphics g, int x, int y, int width, int height, char[] leftLabel, char[] rightLabel) {
    g.setColor(16777215);
    y += height - 30;
    drawButtonLabel(g, leftLabel, x + 6, y);
    drawButtonLabel(g, rightLabel, x + width - 6 - this.buttonImage.getWidth(), y);
  }

  /**
   * Draws the button background with anchor 36 (LEFT | BOTTOM) so its bottom sits at y + 20, then
   * one icon row from arrowImage. That image holds seven equal rows: row 0 for labels starting
   * with 确 or 点, row 1 for 返 or 放, row 5 for 发. Other first characters get only the background; a
   * null label draws nothing, and a label must not be empty.
   */
  private final void drawButtonLabel(Graphics g, char[] label, int x, int y)
  {
    if (label != null) {
      g.drawImage(this.buttonImage, x, y + 20, 36);
      // The icon row is chosen by the first character of the label.
      switch (label[0]) {
      case '\u786E':
      case '\u70B9':
        DrawUtil.drawRegion(g, this.arrowImage, x + 25, y - 15, 0, 0, this.arrowImage
          .getWidth(), this.arrowImage.getHeight() / 7);
        break;
      case '\u8FD4':
        DrawUtil.drawRegion(g, this.arrowImage, x + 25, y - 15, 0, this.arrowImage
          .getHeight() / 7, this.arrowImage.getWidth(), this.arrowImage.getHeight() / 7);
        break;
      case '\u653E':
        DrawUtil.drawRegion(g, this.arrowImage, x + 25, y - 15, 0, this.arrowImage
          .getHeight() / 7, this.arrowImage.getWidth(), this.arrowImage.getHeight() / 7);
        break;
      case '\u53D1':
        DrawUtil.drawRegion(g, this.arrowImage, x + 25, y - 15, 0, this.arrowImage
          .getHeight() / 7 * 5, this.arrowImage.getWidth(), this.arrowImage.getHeight() / 7);
      }
    }
  }

  /**
   * Reads the layout written by saveSettings: eight booleans, two shorts, then two booleans. The
   * order must match saveSettings exactly or every later field shifts. A shorter record throws an
   * EOFException, which loadSave catches, keeping the fields already read.
   */
  private final void loadSettings(byte[] data)
    throws IOException
  {
    ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
    DataInputStream in = new DataInputStream(byteIn);
    boughtExpBoost = in.readBoolean();
    boughtGoldBoost = in.readBoolean();
    boughtMapUnlock = in.readBoolean();
    boughtTreasureA = in.readBoolean();
    boughtTreasureB = in.readBoolean();
    boughtTreasureC = in.readBoolean();
    allStoryUnlocked = in.readBoolean();
    levelLimitRemoved = in.readBoolean();
    upgradeCount = in.readShort();
    Item.qiStones = in.readShort();
    boughtWeaponPack = in.readBoolean();
    Item.keepDurability = in.readBoolean();
    in.close();
    byteIn.close();
  }

  /**
   * Switches to the text screen with the text at its top; handleDialogKey closes it.
   */
  private final void setMessage(char[] text) {
    this.messageBody = text;
    this.showingText = true;
    this.textRenderer.scrollPages = 0;
    this.scrollOffset = 0;
  }

  /**
   * Draws a 360-pixel column centred on screen, four entry rows starting at pageOffset, the footer
   * buttons, and a scroll bar at column x + 320 whose knob follows pageOffset. It also clears
   * Game.screen.dirty.
   */
  private final void drawMainMenu(Graphics g) {
    Game.screen.dirty = false;

    int i = Screen.width - 360 >> 1;
    g.setColor(14795124);
    g.fillRect(i, 0, 360, Screen.height);
    g.setColor(0);
    g.drawLine(i, 0, i, 0 + Screen.height);
    g.drawLine(i + 1, 0, i + 1, 0 + Screen.height);
    g.drawLine(i + 360, 0, i + 360, 0 + Screen.height);
    g.drawLine(i + 360 - 1, 0, i + 360 - 1, 0 + Screen.height);

    int x = i + 20;
    // listBgImage stacks nine equal label strips, one per main-menu entry; row k shows strip
    // pageOffset + k.
    int j = this.listBgImage.getHeight() / 9;
    for (int k = 0; k < 4; k++) {
      if (this.hoverIndex != k)
        g.drawImage(this.itemImage, x, k * 65 + 15, 0);
      // Centres the strip in the row: with an itemImage 200 wide and a width of 106, the strip
      // starts 47 pixels in.
      int m = x + (this.itemImage.getWidth() - this.itemWidths[(this.pageOffset + k)] >> 1);
      DrawUtil.drawRegion(g, this.listBgImage, m, k * 65 + 15 + 10, 0, j * (this.pageOffset + k), this.itemWidths[(this.pageOffset + k)], j);
    }

    drawFooterArrows(g);

    i += 320;
    // The two height terms cancel, so the bar's top sits at y 15; the header image follows, then
    // the bar image again with transform 3 below the header.
    g.drawImage(this.scrollBarImage, i, this.scrollBarImage.getHeight() - this.scrollBarImage.getHeight() + 15, 0);
    g.drawImage(this.headerImage, i, this.scrollBarImage.getHeight() + 15 + 10, 0);
    DrawUtil.drawRegion(g, this.scrollBarImage, 0, 0, this.scrollBarImage.getWidth(), this.scrollBarImage.getHeight(), 3, i, this.scrollBarImage.getHeight() + 15 + 20 + this.headerImage
      .getHeight(), 0);
    // The knob moves down by one sixth of the header height per page of pageOffset.
    g.drawImage(this.scrollKnobImage, i - 4, this.scrollBarImage.getHeight() + 15 + 10 + this.pageOffset * (this.headerImage.getHeight() / 6), 0);
  }

  /**
   * Anchors the two button images to the bottom corners, with icon row 0 on the left and row 1 on
   * the right, the same rows drawButtonLabel uses.
   */
  private final void drawFooterArrows(Graphics g) {
    int i = Screen.height - 16 - 4;
    g.drawImage(this.buttonImage, 0, Screen.height, 36);
    DrawUtil.drawRegion(g, this.arrowImage, 25, i - 15, 0, 0, this.arrowImage
      .getWidth(), this.arrowImage.getHeight() / 7);
    g.drawImage(this.buttonImage, Screen.width - this.buttonImage.getWidth(), Screen.height, 36);
    DrawUtil.drawRegion(g, this.arrowImage, Screen.width - this.buttonImage.getWidth() + 13 + 13, i - 15, 0, this.arrowImage
      .getHeight() / 7, this.arrowImage.getWidth(), this.arrowImage.getHeight() / 7);
  }

  /**
   * Keys for the story screen: -7 reports success to payTask and raises the loading box; -6
   * cancels the pay task.
   */
  private void handleSoftKey(int key) {
    switch (key) {
    case -7:
      Game.payTask.onPayResult(true);
      this.payPending = true;
      break;
    case -6:
      Game.payTask.cancel();
    }
  }

  /**
   * Draws one of two layouts. With showingText it shows the message body and one centred button
   * labelled titleText. Otherwise it shows the order description, an optional two-row list with
   * its text box, and two buttons. After a confirm it also starts the order once.
   */
  private final void drawOrderScreen(Graphics g)
  {
    drawFrame(g, 0, 320);
    int i = Screen.width - 20;
    if (this.showingText) {
      g.setColor(6970711);
      this.textRenderer.drawBoxedText(g, this.messageBody, 10, 20, 265, 20 - this.scrollOffset * BitmapFont.deviceFont.getHeight(), i, 6970711, 16777215, true);

      drawButtonLabel(g, this.titleText, Screen.width - this.buttonImage.getWidth() >> 1, 290);
    } else {
      // In the list layout the description is drawn unscrolled, because scrollOffset then belongs
      // to the selected row's text box.
      if (this.inShopList)
        this.textRenderer.drawBoxedText(g, this.orderDescription, 15, 20, 265, 20, i, 6970711, 16777215, true);
      else {
        this.textRenderer.drawBoxedText(g, this.orderDescription, 15, 20, 265, 20 - this.scrollOffset * BitmapFont.deviceFont.getHeight(), i, 6970711, 16777215, true);
      }

      if (this.inShopList) {
        int j = 110;
        int k = Screen.width - 150 >> 1;
        // Rows sit 23 pixels apart from y 110, each centred by its measured width; the selected
        // row gets a highlight bar behind it.
        for (int m = 0; m < this.menuItems.length; m++) {
          int n = this.textRenderer.measureText(this.menuItems[m]);
          if (m == this.selectedIndex) {
            g.setColor(11762916);
            g.fillRect(k - 5, j - 1, 160, 21);
            g.setColor(7594741);
          } else {
            g.setColor(4208709);
          }

          int i1 = Screen.width - n >> 1;
          this.textRenderer.drawCharsOutlined(g, this.menuItems[m], i1, j, 6970711, 16777215);

          j += 23;
        }

        g.setColor(15384409);
        g.fillRect(2, 142, Screen.width - 4, this.menuHeight);
        this.textRenderer.drawBoxedText(g, this.menuItemTexts[this.selectedIndex], 10, 147, this.menuHeight - 10, 147 - this.scrollOffset * BitmapFont.deviceFont.getHeight(), i, 6970711, 16777215, false);
      }

      drawButtonBar(g, 0, 0, Screen.width, 320, this.leftButtonText, this.rightButtonText);

      // mmOrder runs from paint, after the confirmed screen has been drawn once; clearing the flag
      // keeps each confirm to a single order.
      if (this.pendingRedraw) {
        mmOrder();
        this.pendingRedraw = false;
      }
    }
  }

  /**
   * Keys for the pay dialog screen: -7 reports failure, -6 reports success and raises the loading
   * box, and up/down ('2'/'8' are key codes 50/56) scroll one line within 0..scrollPages-1.
   */
  private final void handleNavKeys(int key)
  {
    switch (key) {
    case -7:
      Game.payTask.onPayResult(false);
      break;
    case -6:
      Game.payTask.onPayResult(true);
      this.payPending = true;
      break;
    case -1:
    case 50:
      // scrollPages 0 means the text needs no scrolling, so the keys do nothing.
      if (this.textRenderer.scrollPages != 0)
        if (this.scrollOffset > 0) {
          this.scrollOffset -= 1;
        }
      break;
    case -2:
    case 56:
      if (this.textRenderer.scrollPages != 0) {
        if (this.scrollOffset < this.textRenderer.scrollPages - 1)
          this.scrollOffset += 1;
      }
    }
  }

  /**
   * Draws a framed box from y 37, 240 tall, with messageText wrapped 5 pixels inside it and the
   * story soft-key labels at its foot.
   */
  private final void drawStoryScreen(Graphics g)
  {
    int i = Screen.width + 0;
    g.setColor(0);
    g.drawRect(0, 37, i, 240);
    g.setColor(4100866);
    g.drawRect(1, 38, i - 2, 238);
    g.drawRect(2, 39, i - 4, 236);
    g.setColor(2370090);
    g.fillRect(3, 40, i - 6, 234);
    g.setColor(9554832);

    this.textRenderer.drawWrappedPlain(g, this.messageText, 5, 42, i - 10);

    drawButtonBar(g, 0, 37, i, 240, this.storyLeftText, this.storyRightText);
  }

  /**
   * Main-menu keys. An open message box or shop overlay takes the key first. -7 closes the menu,
   * resetting hover and page, and marks the screen dirty. Fire keys run handleCommand. Up/down
   * step selectedRecord through 0..8 with wrap: up from 0 gives 8, down from 8 gives 0.
   */
  private final void handleGameKey(int key)
  {
    if (Game.screen.messageBox.isActive())
      Game.screen.messageBox.onKeyPressed(key);
    else if (Game.screen.shopVisible)
      Game.screen.shopKeyPressed(key);
    else
      switch (key) {
      case -7:
        this.menuActive = false;
        this.hoverIndex = -1;
        this.pageOffset = 0;

        Game.screen.dirty = true;
        break;
      case -6:
      case -5:
      case 53:
        handleCommand();
        break;
      case -1:
      case 50:
        if (this.selectedRecord > 0) {
          this.selectedRecord -= 1;
        }
        else this.selectedRecord = 8;
        break;
      case -2:
      case 56:
        if (this.selectedRecord < 8) {
          this.selectedRecord += 1;
        }
        else this.selectedRecord = 0;
        break;
      }
  }

  /**
   * Draws a 200-pixel frame at y 50 holding storyText, scrolled by scrollOffset, with the
   * order-screen button labels.
   */
  private final void drawMessageScreen(Graphics g)
  {
    drawFrame(g, 50, 200);
    int i = Screen.width - 20;
    this.textRenderer.drawBoxedText(g, this.storyText, 10, 70, 145, 70 - this.scrollOffset * BitmapFont.deviceFont.getHeight(), i, 6970711, 16777215, true);

    drawButtonBar(g, 0, 50, Screen.width, 200, this.leftButtonText, this.rightButtonText);
  }

  /**
   * Any fire key closes the text screen and resumes the waiting script with callback (0, 0, null).
   * The reference is dropped so the script is resumed only once.
   */
  private final void handleDialogKey(int key) {
    switch (key) {
    case -6:
    case -5:
    case 53:
      this.showingText = false;
      if (this.dialog != null) {
        this.dialog.onCallback(0, 0, null);
        this.dialog = null;
      }
    }
  }

  /**
   * Turns a release over a highlighted row into that entry, e.g. row 2 with pageOffset 3 gives
   * entry 5. It then feeds fire key -5, so touch takes the same path as keys.
   */
  private void handleReleaseCommand(int x, int y)
  {
    if (this.hoverIndex != -1) {
      this.selectedRecord = (this.hoverIndex + this.pageOffset);
      this.hoverIndex = -1;
      handleKeyPressed(-5);
    }
  }

  /**
   * Draws a white-edged box at screen centre holding loadingText, cut to its length minus 3 plus
   * flashTimer characters.
   */
  private final void drawLoading(Graphics g) {
    if (this.payPending) {
      g.setColor(16777215);
      g.fillRect((Screen.width - 100 >> 1) - 2, (Screen.height >> 1) - 2, 104, 20);

      g.setColor(3943975);
      g.fillRect(Screen.width - 100 >> 1, Screen.height >> 1, 100, 16);

      g.setColor(16777215);
      // Reveals the trailing dots of the loading text one by one.
      this.textRenderer.drawCharsAt(g, this.loadingText, 0, this.loadingText.length - 3 + this.flashTimer, Screen.width >> 1, Screen.height >> 1);

      // flashTimer runs 0, 1, 2 and wraps, so successive paints show length-3, length-2 and
      // length-1 characters in turn.
      this.flashTimer += 1;
      if (this.flashTimer >= 3)
        this.flashTimer = 0;
    }
  }

  /**
   * Order-screen keys; all are ignored while loading. After a confirm (pendingRedraw), -7 backs
   * out and -6 runs onMenuSelect. In the list layout handleListKey gets the first chance.
   * Otherwise -7 closes the screen and resumes any waiting dialog, and -6 arms the order,
   * resetting scroll; version "21" starts payment at once.
   */
  private final void handleMenuKey(int key) {
    if (this.payPending) {
      return;
    }

    if (this.pendingRedraw) {
      switch (key) {
      case -7:
        this.pendingRedraw = false; break;
      case -6:
        onMenuSelect();
        this.pendingRedraw = false;
      }
      return;
    }

    if (this.inShopList) {
      if (handleListKey(key)) {
        return;
      }
    }
    switch (key) {
    case -7:
      this.inItemMenu = false;
      this.inShopList = false;
      this.menuItems = null;
      this.selectedIndex = 0;
      if (this.dialog != null) {
        this.dialog.onCallback(0, 0, null);
        this.dialog = null;
      }
      // Declining in mode 3 shows the fixed narration text through Game.screen.
      if (this.menuMode == 3) {
        Game.screen.showMessage("一代英杰|魂飞九天|英容犹在|韬韬不归！|杨小风战死于修仙界的这场异变之中！|正可谓：天地英雄！|生于大地，死后融于无垠苍穹！");
      }

      return;
    case -6:
      this.pendingRedraw = true;
      this.textRenderer.scrollPages = 0;
      this.scrollOffset = 0;
      if (Game.majorVersion.equals("21")) {
        onMenuSelect();
      }

      return;
    case -1:
    case 50:
      if (this.textRenderer.scrollPages != 0)
        if (this.scrollOffset > 0) {
          this.scrollOffset -= 1;
        }
      break;
    case -2:
    case 56:
      if (this.textRenderer.scrollPages != 0)
        if (this.scrollOffset < this.textRenderer.scrollPages - 1)
          this.scrollOffset += 1;
      break;
    }
  }

  /**
   * Draws a 120-pixel confirm box, centred vertically and then raised 60 pixels, with confirmText
   * centred in it and confirm/cancel buttons.
   */
  private final void drawTextBox(Graphics g)
  {
    int i = this.textRenderer.measureText(this.confirmText);

    int j = (Screen.height - 120 >> 1) - 60;
    drawFrame(g, j, 120);

    g.setColor(16777215);
    int k = Screen.width - i >> 1;
    this.textRenderer.drawChars(g, this.confirmText, k, j + 13);

    drawButtonBar(g, 0, j, Screen.width, 120, this.confirmButton, this.cancelButton);
  }

  /**
   * Returns true when it consumed the key, so handleMenuKey stops there. Up/down move the row
   * selection within the list and rebuild its text. Left/right ('4'/'6') page by linesPerPage;
   * page up clamps at 0, so offset 3 with 5 lines per page becomes 0. Page down adds a page while
   * the offset is below scrollPages - 1.
   */
  private final boolean handleListKey(int key)
  {
    boolean handled = true;
    switch (key) {
    case -1:
    case 50:
      if (this.selectedIndex > 0) {
        this.selectedIndex -= 1;
        this.textRenderer.scrollPages = 0;
        this.scrollOffset = 0;
        refreshOrderText();
      }
      break;
    case -2:
    case 56:
      if (this.selectedIndex < this.menuItems.length - 1) {
        this.selectedIndex += 1;
        this.textRenderer.scrollPages = 0;
        this.scrollOffset = 0;
        refreshOrderText();
      }
      break;
    case -3:
    case 52:
      if (this.textRenderer.scrollPages != 0) {
        if (this.scrollOffset - this.linesPerPage >= 0)
          this.scrollOffset -= this.linesPerPage;
        else
          this.scrollOffset = 0;
      }
      break;
    case -4:
    case 54:
      if (this.textRenderer.scrollPages != 0)
        if (this.scrollOffset < this.textRenderer.scrollPages - 1)
          this.scrollOffset += this.linesPerPage;
      break;
    default:
      handled = false;
    }
    return handled;
  }

  /**
   * The low 16 bits of recordIndexMap give the record's first variant slot, masking out the
   * variant flag; for example, 65541 gives slot 5.
   */
  private int getRecordCost(int index)
  {
    int i = this.recordIndexMap[index] & 0xFFFF;
    return this.recordCosts[i];
  }

  /**
   * Reads record 1 of the "smsCount" store: a short count n, n shorts, then a short total. The
   * stored count sets the array length. An empty store or any exception leaves the arrays from
   * loadRecords in place.
   */
  private void loadSmsCounts() {
    try {
      RecordStore store = RecordStore.openRecordStore("smsCount", true);
      if (store.getNumRecords() != 0) {
        byte[] data = store.getRecord(1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        this.smsCounts = new int[in.readShort()];
        int i = this.smsCounts.length;
        for (int j = 0; j < i; j++) {
          this.smsCounts[j] = in.readShort();
        }

        this.smsTotal = in.readShort();
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }
  }

  private int getRecordPrice(int index) {
    int i = this.recordIndexMap[index] & 0xFFFF;
    return this.recordPrices[i];
  }

  private final void loadImages() {
    Assets assets = Assets.getInstance();
    this.borderImage = assets.loadImage((short)234);
    this.unusedImageA = assets.loadImage((short)113);
    this.unusedImageB = assets.loadImage((short)52);
    this.unusedImageC = assets.loadImage((short)59);
    this.headerImage = assets.loadImage((short)290);
    this.listBgImage = assets.loadImage((short)273);
    this.itemImage = assets.loadImage((short)272);
    this.scrollBarImage = assets.loadImage((short)271);
    this.scrollKnobImage = assets.loadImage((short)298);
    this.arrowImage = assets.loadImage((short)268);
    this.buttonImage = assets.loadImage((short)51);
  }

  /**
   * Parses "/sms.fs": short recordCount and short groupCount, then per record a UTF name, UTF full
   * name, UTF hint, short price, short cost and a boolean. When that boolean is true, a second
   * full name, hint, price and cost follow. Arrays are sized for two variants per record and
   * trimmed to the m slots used. Example: three records with only the second having a variant give
   * m = 4 and recordIndexMap {0, 1 | 65536, 3}.
   */
  private final void loadRecords()
  {
    try
    {
      Object data = DrawUtil.readBytes(DrawUtil.openStream("/sms.fs"));
      Object byteIn = new ByteArrayInputStream((byte[])data);

      DataInputStream in = new DataInputStream((java.io.InputStream)byteIn);
      this.recordCount = in.readShort();

      this.groupCount = in.readShort();
      int j = this.recordCount << 1;
      this.recordNames = new char[this.recordCount][];
      this.recordIndexMap = new int[this.recordCount];
      char[][] names = new char[j][];
      char[][] hints = new char[j][];
      int[] prices = new int[j];
      int[] costs = new int[j];

      int m = 0;

      // A record may carry a second variant; bit 16 of its index entry marks it.
      for (int i1 = 0; i1 < this.recordCount; i1++) {
        this.recordNames[i1] = in.readUTF().toCharArray();
        names[m] = in.readUTF().toCharArray();
        hints[m] = in.readUTF().toCharArray();
        prices[m] = in.readShort();
        costs[m] = in.readShort();
        this.recordIndexMap[i1] = m;
        m++;
        if (in.readBoolean()) {
          names[m] = in.readUTF().toCharArray();
          hints[m] = in.readUTF().toCharArray();
          prices[m] = in.readShort();
          costs[m] = in.readShort();
          this.recordIndexMap[i1] |= 65536;
          m++;
        }
      }

      // Counts start at zero per record; loadSmsCounts may replace them from storage.
      this.smsCounts = new int[this.recordCount];

      this.recordFullNames = new char[m][];
      System.arraycopy(names, 0, this.recordFullNames, 0, this.recordFullNames.length);
      this.recordHints = new char[m][];
      System.arraycopy(hints, 0, this.recordHints, 0, this.recordHints.length);
      this.recordPrices = new int[m];
      System.arraycopy(prices, 0, this.recordPrices, 0, this.recordPrices.length);
      this.recordCosts = new int[m];
      System.arraycopy(costs, 0, this.recordCosts, 0, this.recordCosts.length);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs the selected main-menu entry. Entries 3, 4 and 7 refuse with an "already bought" message
   * once their flag is set. Entry 8 opens a TouchPad screen and closes the menu. Entry 0 opens the
   * item shop list. Every other case goes through slotMap to setMenuMode, e.g. entry 5 to mode 6.
   */
  private final void handleCommand() {
    GameScreen2 screen = Game.screen;
    switch (this.selectedRecord) {
    case 3:
      if (boughtExpBoost) {
        screen.messageBox.showMessage("已经购买了");
        return;
      }
      break;
    case 4:
      if (boughtGoldBoost) {
        screen.messageBox.showMessage("已经购买了");
        return;
      }
      break;
    case 8:
      GameCanvas.pushScreen(new TouchPad(1, -1));
      screen.miniGameOpen = true;
      this.hoverIndex = -1;
      this.pageOffset = 0;
      this.menuActive = false;
      return;
    case 7:
      if (Item.keepDurability) {
        screen.messageBox.showMessage("已经购买了");
        return;
      }
      break;
    case 0:
      buildUnlockList();
      this.menuActive = false;

      this.hoverIndex = -1;
      this.pageOffset = 0;
      return;
    }setMenuMode(this.slotMap[this.selectedRecord]);
  }

  /**
   * Modes 0..16 except 13 start payment; version "2" also raises the loading box. Resetting
   * flashTimer restarts the loading animation.
   */
  private final void onMenuSelect()
  {
    switch (this.menuMode) {
    case 0:
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
    case 10:
    case 11:
    case 12:
    case 14:
    case 15:
    case 16:
      if (Game.majorVersion.equals("2")) {
        this.payPending = true;
      }
      this.flashTimer = 0;
      startPayment();
      break;
    case 13:
    }
  }

  /**
   * Only modes 1 and 3 have per-row text: mode 1 maps rows 0 and 1 to pay indices 17 and 18, mode
   * 3 uses 13, and other modes return unchanged. It passes the product name, amount (cost ×
   * price), sms count and cost to payTask.reportProgress, then takes the selected row's text from
   * pendingText as it stands after that call.
   */
  private final void refreshOrderText()
  {
    if ((this.menuMode == 1) && (this.selectedIndex == 0))
      this.currentPayIndex = 17;
    else if ((this.menuMode == 1) && (this.selectedIndex == 1))
      this.currentPayIndex = 18;
    else if (this.menuMode == 3)
      this.currentPayIndex = 13;
    else {
      return;
    }
    this.menuItemTexts[this.selectedIndex] = new String(this.recordNames[this.currentPayIndex]).toCharArray();
    StringBuffer buffer = new StringBuffer().append(this.menuItemTexts[this.selectedIndex]);
    Game.payTask.reportProgress(buffer, this.currentPayIndex, getRecordCost(this.currentPayIndex) * getRecordPrice(this.currentPayIndex), this.smsCounts[this.currentPayIndex], this.recordCosts[this.currentPayIndex]);

    this.menuItemTexts[this.selectedIndex] = pendingText.toCharArray();
  }

  /**
   * Acts only in version "2": it builds the result text from the product name plus the stored
   * payRecords entry for payKind, then overwrites that entry with "1" and the current time. Later
   * reads see the new value.
   */
  private final void startPayment() {
    if (Game.majorVersion.equals("2")) {
      this.orderSuffix = Game.config.payRecords.read(this.payKind);
      setResultText(new StringBuffer().append(this.recordNames[this.currentPayIndex]).append(this.orderSuffix).toString());

      Game.config.payRecords.write(this.payKind, "1" + System.currentTimeMillis());
    } else if (Game.majorVersion.equals("48")) {
    }
  }

  /**
   * Runs onHide, then grants the reward for the current mode.
   */
  private final void resetState() {
    onHide();
    applyPurchase();
  }

  private void onHide()
  {
  }

  /**
   * Clears the stone counters and autoRepair; the static purchase flags are left as they are.
   */
  public void resetProgress() {
    Item.autoRepair = false;
    Item.hpStones = 0;
    Item.mpStones = 0;
    Item.qiStones = 0;
    Item.powerStones = 0;
    Item.guardStones = 0;
  }

  /**
   * Entry point for ordering a product. It records the mode, leaves the list layout, resets
   * payTask, chooses payKind (version "2"), then currentPayIndex. It opens the order through
   * startOrder in version "2" and startPayment otherwise. Mode 0 with the story already unlocked
   * sets the story variable and resumes a waiting dialog instead, leaving currentPayIndex as it
   * was.
   */
  public final void setMenuMode(int mode) {
    this.menuMode = mode;
    this.inShopList = false;
    Game.payTask.reset();
    // String 113 names the game variable that unlock purchases set to 1.
    String s = new String(StringTable.getInstance().get((short)113));
    if (Game.majorVersion.equals("2")) {
      switch (mode) {
      case 0:
        this.payKind = 3;
        break;
      case 1:
        this.payKind = 4;
        break;
      case 2:
      case 4:
      case 5:
        this.payKind = 2;
        break;
      case 3:
      case 6:
      case 7:
      case 8:
      case 9:
      case 14:
      case 15:
      case 16:
        this.payKind = 1;
        break;
      }
    }
    // Most modes use their own number as pay index; mode 1 uses 17 and mode 3 uses 13 (also
    // resetting the row). Modes 11 and 13 leave the index unchanged.
    switch (mode) {
    case 0:
      if (allStoryUnlocked) {
        Game.setVar(s, 1);

        if ((this.dialog != null) && (this.dialog.waiting))
          this.dialog.onCallback(0, 0, null);
      } else {
        this.currentPayIndex = 0;
      } break;
    case 1:
      this.currentPayIndex = 17;
      break;
    case 2:
      if ((upgradeCount == 0) || (upgradeCount != 1));
      this.currentPayIndex = 2;
      break;
    case 3:
      this.selectedIndex = 0;
      this.currentPayIndex = 13;
      break;
    case 4:
      this.currentPayIndex = 4;
      break;
    case 5:
      this.currentPayIndex = 5;
      break;
    case 6:
      this.currentPayIndex = 6;
      break;
    case 7:
      this.currentPayIndex = 7;
      break;
    case 8:
      this.currentPayIndex = 8;
      break;
    case 9:
      this.currentPayIndex = 9;
      break;
    case 10:
      this.currentPayIndex = 10;
      break;
    case 12:
      this.currentPayIndex = 12;
      break;
    case 14:
      this.currentPayIndex = 14;
      break;
    case 15:
      this.currentPayIndex = 15;
      break;
    case 16:
      this.currentPayIndex = 16;
    case 11:
    case 13:
    }
    if (Game.majorVersion.equals("2"))
      startOrder(this.currentPayIndex);
    else
      startPayment();
  }

  /**
   * Releases matter only on the main menu, where they pick the hovered row.
   */
  public final void onPointerReleased(int x, int y)
  {
    if (this.menuActive)
      handleReleaseCommand(x, y);
  }

  @Override
  public void updateProgress(int code, int value, int total)
  {
  }

  public void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
  }

  /**
   * Receives the pay result code. Code 0 clears the pay screens, grants the reward, saves, and
   * shows string 101. Codes 1, 2 and 4 are handled by mode: mode 3 shows a failure notice with the
   * narration, mode 0 resumes the dialog, and any other mode shows string 102 via showStory. Code
   * 3 shows the given text on the story screen.
   */
  @Override
  public void showMessage(int pendingCode, String pendingText)
  {
    switch (pendingCode) {
    case 0:
      this.payPending = false;
      this.inPayDialog = false;
      this.inItemMenu = false;
      this.showingMessage = false;
      resetState();

      saveSettings();
      setMessage(StringTable.getInstance().get((short)101));
      break;
    case 1:
    case 2:
    case 4:
      if (this.menuMode == 3) {
        Game.screen.showMessage("短信发送失败，请检查您的手机是否禁止了应用程序发送短信功能；您的手机卡是否有足够的余额。||一代英杰|魂飞九天|英容犹在|韬韬不归！|杨小风战死于修仙界的这场异变之中！|正可谓：天地英雄！|生于大地，死后融于无垠苍穹！");
      }
      else if (this.menuMode == 0) {
        this.payPending = false;
        this.inPayDialog = false;
        this.inItemMenu = false;
        this.showingMessage = false;
        if (this.dialog != null) {
          this.dialog.onCallback(0, 0, null);
        }

      }
      else
      {
        this.payPending = false;
        this.inPayDialog = false;
        this.inItemMenu = false;
        this.showingMessage = false;
        showStory();
      }
      break;
    case 3:
      this.payPending = false;
      this.inPayDialog = false;
      this.inItemMenu = false;
      this.showingMessage = true;
      this.messageText = pendingText.toCharArray();
      this.textRenderer.scrollPages = 0;
      this.scrollOffset = 0;
    }
  }

  /**
   * Only stores the values; startOrder and refreshOrderText read pendingText later.
   */
  @Override
  public void showStatus(int code, String text, int flag)
  {
    this.pendingCode = code;
    this.pendingText = text;
    this.pendingFlag = flag;
  }

  public void setResultText(String text) {
    this.pendingText = text;
  }

  /**
   * Layers are drawn in this order, so later ones cover earlier ones and the loading box always
   * ends on top.
   */
  public final void paint(Graphics g) {
    if (this.menuActive) {
      drawMainMenu(g);
      if (Game.screen.shopVisible) {
        Game.screen.paintShop(g);
      }
    }
    if (this.showingMessage) {
      drawStoryScreen(g);
    }
    if ((this.inItemMenu) || (this.showingText)) {
      drawOrderScreen(g);
    }
    if (this.inPayDialog) {
      drawMessageScreen(g);
    }
    if (this.payPending)
      drawLoading(g);
  }

  // Tests the left soft key, the right soft key, then the centred middle button.
  public final boolean hitTestAll(int x, int y, int leftX, int rightX, int buttonY, int buttonWidth, int buttonHeight)
  {
    // Only the first matching area fires: left gives -6, right -7 and the middle button -5. The
    // return value tells callers whether to skip their own hit tests.
    boolean hit = false;
    if ((Game.hitTest(x, y, leftX, buttonY, buttonWidth, buttonHeight))) {
      hit = true;
      handleKeyPressed(-6);
    } else if ((Game.hitTest(x, y, rightX, buttonY, buttonWidth, buttonHeight))) {
      hit = true;
      handleKeyPressed(-7);
    } else if ((Game.hitTest(x, y, Screen.width - buttonWidth >> 1, buttonY, buttonWidth, buttonHeight))) {
      hit = true;
      handleKeyPressed(-5);
    }
    return hit;
  }

  /**
   * Grants the reward for menuMode after a successful payment. Flags set here persist only through
   * saveSettings, which showMessage calls right after.
   */
  public final void applyPurchase()
  {
    Hero hero = Game.hero;
    GameScreen2 screen = Game.screen;
    String s = new String(StringTable.getInstance().get((short)113));
    int i;
    switch (this.menuMode) {
    case 0:
      Game.setVar(s, 1);

      allStoryUnlocked = true;
      hero.money += 20000;
      // Five items from each of frames 32 and 33 are created and used at once rather than added to
      // the bag.
      for (i = 0; i < 5;++i) {
        new Item(Game.getFrame((short)32)).use();
        new Item(Game.getFrame((short)33)).use();
      }
      hero.addItems((short)19, 3);
      hero.addItems((short)81, 3);

      StringBuffer buffer = new StringBuffer();
      buffer.append("开启全部剧情，获得20000金钱，5个力量灵石，5个守护灵石，3个真元仙丹，3个强化神石,力量灵石和守护灵石已经自动使用了");
      screen.messageBox.showPlainMessage(buffer.toString().toCharArray());
      break;
    case 1:
      if (this.selectedIndex == 0) {
        hero.money += 30000;
        screen.messageBox.showPlainMessage("获得30000金钱".toCharArray());
      } else {
        hero.money += 100000;
        screen.messageBox.showPlainMessage("获得100000金钱".toCharArray());
      }

      if (Game.screen.waitingScript != null) {
        Game.screen.waitingScript.onCallback(200, 0, null);
      }
      break;
    case 2:
      ++upgradeCount;
      i = 4;
      int stones = 3;
      int gold;
      // Tiers by purchase count: first gives 2 levels, 2000 money and 3 stones; second gives 4
      // levels, 3000 and 4; third and later give 6 levels, 5000 and 5.
      switch (upgradeCount) {
      case 1:
        gold = 2000;
        i = 2;
        break;
      case 2:
        gold = 3000;
        stones = 4;
        break;
      default:
        gold = 5000;
        i = 6;
        stones = 5;
      }

      hero.levelUpTimes(i);
      hero.recalcStats();
      hero.money += gold;
      for (int m = 0; m < stones; ++m) {
        // Each stone is drawn separately from luckyItemIds, so duplicates can occur.
        int n = Game.random(0, this.luckyItemIds.length - 1);
        hero.addItems(this.luckyItemIds[n], 1);
      }

      StringBuffer levelText = new StringBuffer().append("连升").append(i).append("级,").append("获得").append(stones).append("个强化石,").append(gold).append("金钱");
      screen.messageBox.showPlainMessage(levelText.toString().toCharArray());
      break;
    case 3:
      StringBuffer reviveText = new StringBuffer();
      // Row 0 adds one potion and 10000 money; every row restores full HP and starts invincibility
      // for 50.
      if (this.selectedIndex == 0) {
        reviveText.append("获得1瓶神水,获得10000金钱");
        hero.addItems((short)127, 1);
        hero.money += 10000;
      }
      hero.hp = hero.maxHp;
      Game.hero.startInvincible(50);
      screen.messageBox.showPlainMessage(reviveText.toString().toCharArray());
      break;
    case 4:
      boughtExpBoost = true;
      screen.messageBox.showPlainMessage("开启双倍经验".toCharArray());
      break;
    case 5:
      boughtGoldBoost = true;
      screen.messageBox.showPlainMessage("开启双倍金钱".toCharArray());
      break;
    case 6:
      hero.addItems((short)127, 10);
      screen.messageBox.showPlainMessage("获得10瓶神水".toCharArray());
      break;
    case 7:
      hero.addItems((short)81, 5);
      screen.messageBox.showPlainMessage("获得5块强化神石".toCharArray());
      break;
    case 8:
      Item.keepDurability = true;
      screen.fillTreasureSpirit();
      screen.updateHealthBar();
      screen.messageBox.showMessage("究极补气石已购买并使用");
      hero.mp = hero.maxMp;
      break;
    case 9:
      boughtMapUnlock = true;
      Game.setVar(s, 1);
      break;
    case 10:
      boughtWeaponPack = true;
      Game.setVar(s, 1);
      break;
    case 11:
      levelLimitRemoved = true;
      hero.money += 10000;
      screen.messageBox.showPlainMessage("现在已经没有等级限制了,并获得10000金钱".toCharArray());
      break;
    case 12:
      saveUnlocked = true;
      screen.messageBox.showPlainMessage("除了竹筏和boss场景外可以随时存盘了".toCharArray());
      break;
    case 14:
      boughtTreasureA = true;
      Game.setVar(s, 1);
      break;
    case 15:
      boughtTreasureB = true;
      Game.setVar(s, 1);
      break;
    case 16:
      boughtTreasureC = true;
      Game.setVar(s, 1);
    case 13:
    }
  }

  /**
   * Loading swallows every key. Otherwise the first set flag in this order gets the key: pay
   * dialog, text screen, order screen, story screen, main menu.
   */
  public final void handleKeyPressed(int key)
  {
    if (this.payPending) {
      return;
    }
    if (this.inPayDialog)
      handleNavKeys(key);
    else if (this.showingText)
      handleDialogKey(key);
    else if (this.inItemMenu)
      handleMenuKey(key);
    else if (this.showingMessage)
      handleSoftKey(key);
    else if (this.menuActive)
      handleGameKey(key);
  }

  /**
   * Loading swallows every touch. The text and order screens share handleMenuPointer, the pay
   * dialog uses button hits only, the story screen adds scroll arrows, and the main menu does list
   * hit tests.
   */
  public final void handlePointerPressed(int x, int y)
  {
    if (this.payPending) {
      return;
    }
    if (this.inPayDialog)
      handleShopPointer(x, y);
    else if ((!this.showingText) && (!this.inItemMenu)) {
      if (this.showingMessage)
        handleShopTouch(x, y);
      else if (this.menuActive)
        handleListPointer(x, y);
    }
    else handleMenuPointer(x, y);
  }

  /**
   * Loads the first non-null record of the save store and keeps its id in recordId, so later saves
   * overwrite that record. An empty store returns at once, and failures are printed and ignored.
   */
  public final void loadSave()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("fishflyarpg3", true);
      if (store.getNumRecords() == 0) {

        return;
      }
      RecordEnumeration records = store.enumerateRecords(null, null, false);
      byte[] data;
      for (int i = 0; records.hasNextElement(); i++) {
        this.recordId = records.nextRecordId();
        data = store.getRecord(this.recordId);
        if (data != null) {
          loadSettings(data);
          break;
        }

      }

      store.closeRecordStore();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Opens the order screen for a record index. Outside the list layout it sets PayOption.payIndex
   * for mmOrder and builds the description from the name plus either the stored suffix (version
   * "2") or text from payTask.reportProgress. In the list layout the description is just the name
   * and the row text is rebuilt.
   */
  public final void startOrder(int index) {
    this.payStep = 0;
    this.currentPayIndex = index;
    if (!this.inShopList) {
      StringBuffer buffer = new StringBuffer();
      char[] currentName = this.recordNames[index];
      PayOption.payIndex = index;
      buffer = buffer.append(currentName);

      if (Game.majorVersion.equals("2")) {
        this.orderSuffix = Game.config.payRecords.read(this.payKind);
        setResultText(buffer.append(this.orderSuffix).toString());
      } else {
        // The amount is cost × price of the record's first variant, e.g. cost 2 and price 100 give
        // 200.
        Game.payTask.reportProgress(buffer, index, getRecordCost(index) * getRecordPrice(index), this.smsCounts[index], this.recordCosts[index]);
      }

      this.orderDescription = this.pendingText.toCharArray();
    } else {
      this.orderDescription = this.recordNames[index];
      refreshOrderText();
    }
    this.inItemMenu = true;
    this.textRenderer.scrollPages = 0;
    this.scrollOffset = 0;
  }

  /**
   * The pay dialog's buttons sit at y 228, the left one at x 7 and the right one flush with the
   * right edge.
   */
  public final void handleShopPointer(int x, int y)
  {
    hitTestAll(x, y, 7, Screen.width - this.buttonImage.getWidth(), 228, this.buttonImage
      .getWidth(), this.buttonImage.getHeight());
  }

  /**
   * Writes the fields in exactly the order loadSettings reads them. The first save adds a record
   * and remembers its id; later saves replace that record. savingRecord is true only during the
   * add.
   */
  public final void saveSettings()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("fishflyarpg3", true);
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(byteOut);
      out.writeBoolean(boughtExpBoost);
      out.writeBoolean(boughtGoldBoost);
      out.writeBoolean(boughtMapUnlock);
      out.writeBoolean(boughtTreasureA);
      out.writeBoolean(boughtTreasureB);
      out.writeBoolean(boughtTreasureC);
      out.writeBoolean(allStoryUnlocked);
      out.writeBoolean(levelLimitRemoved);
      out.writeShort(upgradeCount);
      out.writeShort(Item.qiStones);
      out.writeBoolean(boughtWeaponPack);
      out.writeBoolean(Item.keepDurability);
      byte[] data = byteOut.toByteArray();
      if (this.recordId < 0) {
        this.savingRecord = true;
        this.recordId = store.addRecord(data, 0, data.length);
        this.savingRecord = false;
      } else {
        store.setRecord(this.recordId, data, 0, data.length);
      }
      store.closeRecordStore();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void handleShopTouch(int x, int y)
  {
    // The empty branch ends the tests once a button was hit; otherwise two 9×9 arrows at (218, 66)
    // and (218, 213) scroll up and down.
    if (hitTestAll(x, y, 7, Screen.width - this.buttonImage.getWidth(), 228, this.buttonImage
      .getWidth(), this.buttonImage.getHeight()));
    else if ((Game.hitTest(x, y, 218, 66, 9, 9)))
      handleKeyPressed(-1);
    else if (Game.hitTest(x, y, 218, 213, 9, 9))
      handleKeyPressed(-2);
  }

  /**
   * Loads strings, decodes the soft-key labels, then reads images, product records, the save and
   * sms counts.
   */
  public final void initGame()
  {
    StringTable strings = StringTable.getInstance();
    this.textTable = new char[9][];
    // The loop fills slots 1..8 with strings 85..92, then slot 8 is overwritten with 95, leaving 0
    // from 94, 1..7 from 85..91 and 8 from 95.
    for (int i = 0; i < 8; ++i)
      this.textTable[(i + 1)] = strings.get((short)(85 + i));

    this.textTable[0] = strings.get((short)94);
    this.textTable[8] = strings.get((short)95);

    this.titleText = strings.get((short)27);
    this.subtitleText = strings.get((short)28);
    this.textRenderer = BitmapFont.getInstance();
    this.shopHeader = strings.get((short)100);
    this.loadingText = strings.get((short)107);
    this.hintText = strings.get((short)1);
    this.hintText2 = strings.get((short)2);
    this.confirmText = "是否发送".toCharArray();
    this.confirmButton = strings.get((short)108);
    this.cancelButton = strings.get((short)109);
    // If decoding throws, the labels stay null and drawButtonLabel skips them.
    try {
      this.leftButtonText = new String(encodedPartF, "UTF-8").toCharArray();
      this.rightButtonText = new String(encodedPartG, "UTF-8").toCharArray();
      this.storyLeftText = new String(encodedPartH, "UTF-8").toCharArray();
      this.storyRightText = new String(encodedPartI, "UTF-8").toCharArray();
    }
    catch (Exception e)
    {
    }

    // loadSmsCounts runs after loadRecords so stored counts replace the zero array it made.
    loadImages();
    loadRecords();
    loadSave();
    loadSmsCounts();
  }

  /**
   * After a confirm, only the confirm box buttons respond; their top is the box bottom minus the
   * button height. On a 320-tall screen the box starts at 40, so the top is 160 - h. Otherwise the
   * buttons sit at y 270. In the list layout, page arrows lie at (0, 180) and (220, 180) and rows
   * at y 108 and 124 pick item 0 or 1; otherwise two arrows scroll.
   */
  public final void handleMenuPointer(int x, int y)
  {
    int rightX = Screen.width - this.buttonImage.getWidth();
    int buttonWidth = this.buttonImage.getWidth();
    int buttonHeight = this.buttonImage.getHeight();
    if (this.pendingRedraw) {
      int w = this.buttonImage.getWidth();
      int h = this.buttonImage.getHeight();
      int top = 120 + ((Screen.height - 120 >> 1) - 60) - h;

      hitTestAll(x, y, 2, Screen.width - this.buttonImage.getWidth(), top, w, h);

      return;
    }

    if (!hitTestAll(x, y, 7, rightX, 270, buttonWidth, buttonHeight))
      if (this.inShopList) {
        if (Game.hitTest(x, y, 0, 180, 20, 20)) {
          handleKeyPressed(-3);
        } else if (Game.hitTest(x, y, 220, 180, 20, 20)) {
          handleKeyPressed(-4);
        } else if (Game.hitTest(x, y, 40, 108, 160, 16)) {
          this.selectedIndex = 0;
          this.textRenderer.scrollPages = 0;
          this.scrollOffset = 0;
          refreshOrderText();
        }
        else if (Game.hitTest(x, y, 40, 124, 160, 16)) {
          this.selectedIndex = 1;
          this.textRenderer.scrollPages = 0;
          this.scrollOffset = 0;
          refreshOrderText();
        }
      } else if (Game.hitTest(x, y, 218, 66, 9, 9))
        handleKeyPressed(-1);
      else if (Game.hitTest(x, y, 218, 213, 9, 9))
        handleKeyPressed(-2);
  }

  /**
   * Opens the main menu at entry 0; pageOffset keeps whatever the last close left, which is 0.
   */
  public final void enterMenu()
  {
    this.menuActive = true;
    this.selectedRecord = 0;
  }

  /**
   * Main-menu touch: an open message box or shop takes it first. A missed button may page the
   * scroll bar within 0..5, then sets hoverIndex from the touched row, or -1.
   */
  public final void handleListPointer(int x, int y)
  {
    if (Game.screen.messageBox.isActive())
      Game.screen.messageBox.onTouch(x, y);
    else if (Game.screen.shopVisible)
      Game.screen.hitTestRow(x, y);
    else {
      int i = Screen.height - this.buttonImage.getHeight();

      if (!hitTestAll(x, y, 0, Screen.width - this.buttonImage.getWidth(), i, this.buttonImage
        .getWidth(), this.buttonImage
        .getHeight()))
      {
        int j = Screen.width - 360 >> 1;
        int k = j + 320;
        int m = this.scrollBarImage.getHeight() + 15 + 20 + this.headerImage.getHeight();

        // The page-up zone runs from y 15 down by pageOffset steps of one seventh of the header
        // height. The page-down zone below grows as pageOffset shrinks.
        if ((Game.hitTest(x, y, k, 15, this.scrollBarImage
          .getWidth(), this.scrollBarImage
          .getHeight() + this.pageOffset * (this.headerImage.getHeight() / 7))) && 
          (this.pageOffset > 0)) {
          this.pageOffset -= 1;
        }

        if ((Game.hitTest(x, y, k, m - (5 - this.pageOffset) * (this.headerImage.getHeight() / 7), this.scrollBarImage
          .getWidth(), this.scrollBarImage
          .getHeight() + (5 - this.pageOffset) * (this.headerImage.getHeight() / 7))) && 
          (this.pageOffset < 5)) {
          this.pageOffset += 1;
        }

        j += 20;
        this.hoverIndex = -1;
        for (int i1 = 0; i1 < 4; ++i1)
          if (Game.hitTest(x, y, j, i1 * 65 + 15, this.itemImage
            .getWidth(), this.itemImage
            .getHeight())) {
            // The row comes from y, e.g. y 150 gives (150 - 15) / 65 = 2, capped at 3 for the last
            // row.
            this.hoverIndex = ((y - 15) / 65);
            if (this.hoverIndex >= 3)
              this.hoverIndex = 3;
          }
      }
    }  }

  /**
   * Builds the item list for the shop overlay: id 21 once for each HP stone short of 3, id 30
   * likewise for MP stones, then fixed ids, with 115 only while autoRepair is off. With 1 HP
   * stone, 3 MP stones and autoRepair off, that is 2 + 0 + 3 + 1 + 8 = 14 entries. The list is
   * trimmed to its count before startShop.
   */
  public void buildUnlockList() {
    GameScreen2 screen = Game.screen;
    screen.cancelPending = true;
    short[] items = new short[20];
    int i = 0;
    int k;
    for (int j = Item.hpStones; j < 3; ++j) {
      items[i] = 21;
      ++i;
    }

    for (int j = Item.mpStones; j < 3; ++j) {
      items[i] = 30;
      ++i;
    }
    items[i] = 125;
    ++i;
    items[i] = 32;
    ++i;
    items[i] = 33;
    ++i;
    if (!Item.autoRepair) {
      items[i] = 115;
      ++i;
    }
    items[i] = 34;
    ++i;
    items[i] = 35;
    ++i;
    items[i] = 36;
    ++i;
    items[i] = 38;
    ++i;
    items[i] = 17;
    ++i;
    items[i] = 18;
    ++i;
    items[i] = 19;
    ++i;
    items[i] = 20;
    ++i;
    short[] list = new short[k = i];
    System.arraycopy(items, 0, list, 0, k);
    screen.startShop(list);
  }

  /**
   * Closes the loading box and order screen and shows string 102 on the text screen.
   */
  public final void showStory()
  {
    this.payPending = false;
    this.inItemMenu = false;
    setMessage(StringTable.getInstance().get((short)102));
  }

  /**
   * True while any menu screen is up; the loading flag alone does not count.
   */
  public boolean isBusy() {
    return (this.menuActive) || (this.inItemMenu) || (this.showingText) || (this.inPayDialog) || (this.showingMessage);
  }
}
