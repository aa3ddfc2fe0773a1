package com.game.ui;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Key handling here runs in three modes, checked in this order: tutorial lock, menu, then grid.
 * Several scripted tutorial dialogs run on top of them. Drawing covers the letterbox bars, the
 * sliding banner and the panel.
 */
public class GameScreen2 extends Screen implements MissionListener, Runnable {
    static boolean upgradeLessonDone;
    /**
     * Static, so the lock is shared by every GameScreen2 instance.
     */
    static boolean artifactLessonDone;
    int frameCount;
    boolean ready;
    int mode;
    boolean initialized;
    int counter;
    boolean[] slotFlags;
    Element[] elements;
    short[] elementIds;
    int tick;
    ScriptPlayer waitingScript;
    int index;
    boolean movieMode;
    int movieState;
    int movieBarHeight;
    boolean bannerVisible;
    char[] bannerText;
    int bannerPhase;
    int bannerHold;
    int bannerSlide;
    Animation2 upgradeResultSprite;
    int upgradeItemIndex;
    int stoneSlot;
    boolean itemListOpen;
    boolean onSecondRow;
    Image amountDigitImage;
    boolean artifactLessonOn;
    int artifactLessonStep;
    int pulseInset;
    char[] slotHintText;
    char[] tutorialHintText0;
    char[] tutorialHintText1;
    char[] tutorialHintText2;
    boolean upgradeLessonOn;
    int upgradeLessonStep;
    char[] dialogText0;
    char[] dialogText1;
    char[] dialogText3;
    char[] dialogText7;
    Item upgradeItem;
    Item upgradeStone;
    char[] leftCornerText;
    boolean onBottomRow;
    char[] successRateText;
    boolean upgradable;
    char[] successRateLabel;
    char[] upgradeHint;
    Animation2 upgradeSprite;
    int glowStep;
    char[] upgradeGains;
    char[] mainStatText;
    int glowColor;
    Image menuCursorImage;
    Image slotFrameImage;
    Image imgCard;
    Image bigSlotImage;
    Image gridCellImage;
    Image gridRowImage;
    Image selectImage;
    Image emptyTopImage;
    Image emptyBottomImage;
    Image equippedMarker;
    char[] rightCornerText;
    int state;
    Item[] bagItems;
    int bagScroll;
    boolean inLeftList;
    boolean inBottomList;
    int listSide;
    int bottomSelected;
    int bottomFirst;
    int leftSelected;
    int leftFirst;
    QuestStep[] bottomItems;
    QuestStep[] leftMenu;
    boolean detailMode;
    boolean detailExtra;
    QuestStep currentMenuItem;
    char[] speedPrefix;
    char[] dodgePrefix;
    char[] attackPrefix;
    char[] defensePrefix;
    boolean canConfirm;
    Item selectedItem;
    Image emptyIcon;
    boolean tipMenuOpen;
    int[] values;
    int scrollY;
    boolean redrawNeeded;
    int highlightIndex;
    final short[] swordIds;
    final short[] armorIds;
    final short[] stoneIds;
    boolean focusInPage;
    int focusRow;
    int focusCol;
    final int bagPageRows;
    boolean dirty;
    int panelX;
    Controller keys;
    BitmapFont textRenderer;
    MessageBox messageBox;
    boolean active;
    int nextSegmentChar;
    int tipOpenFrames;
    int comboCount;
    boolean blinkOn;
    boolean lampOn;
    public long elapsedTime;
    TextLayout board;
    int cursorPos;
    boolean dialogOpen;
    Image panelSideImage;
    char[] descChars;
    int[] textSpans;
    short portraitAnimId;
    boolean drawn;
    int anchorY;
    javax.microedition.lcdui.Image bgImage;
    byte[] numberAge;
    short portraitSequence;
    int portraitLift;
    boolean blinking;
    boolean inputLocked;
    int pageIndex;
    boolean skillSlotHidden;
    boolean talkPanelShown;
    Animation2 treasureSlotSprite;
    Animation2 rageIconSprite;
    Animation2 buttonAltSprite;
    boolean rotatePending;
    Image iconSheet;
    boolean popupVisible;
    boolean doneFlag;
    boolean drawSkill;
    int cellWidth;
    int cellHeight;
    short[] linkStart;
    short[] linkEnd;
    byte[] linkType;
    char[] hereLabel;
    char[] questLabel;
    javax.microedition.lcdui.Image hereIcon;
    javax.microedition.lcdui.Image questIcon;
    int questMapId;
    int scrollX;
    boolean repaintNeeded;
    boolean rageIconBlinking;
    int heroFrame;
    int heroFrameTick;
    short[] nodeIds;
    char[][] nodeNames;
    short[] nodeX;
    short[] nodeY;
    boolean bossPending;
    int equipStep;
    ScriptPlayer parkedScript;
    Image hudFrameImage;
    Image hudBarsImage;
    Image potionIconsImage;
    Image levelDigitImage;
    Image potionDigitImage;
    Image frameBox;
    int drawMode;
    int saveSlot;
    boolean loadingLock;
    int helpScroll;
    int helpHeight;
    boolean menuVisible;
    boolean executing;
    boolean confirmPending;
    boolean cancelPending;
    int pageRow;
    int pageCol;
    char[] hoverName;
    char[] hoverDesc;
    private boolean hasSaveMenu;
    private Image buttonSheet;
    private javax.microedition.lcdui.Image cancelIcon;
    private javax.microedition.lcdui.Image iconRing;
    char[] speakerName;
    Animation2 popupCursor;
    int[] alphaBuffer;
    boolean alphaOverlay;
    int listTop;
    int[] buttonOrder;
    int fadeStep;
    int menuState;
    int[] systemItems;
    int systemRow;
    int heldButton;
    GameState world;
    StringTable stringTable;
    GameMenu choiceMenu;
	boolean skillLessonOn;
	int skillLessonStep;
	int skillLessonTicks;
	char[] labelText;
	char[] noteText;
	int[] rowValues;
	int[] columnValues;
	short stateCode;
	byte[] numberDigits;
	int numberCount;
	byte[] digitOffsets;
	boolean[] numberLarge;
	BaseSprite[] numberSprites;
	short[] numberRise;
	byte[] digitCounts;
	byte[] nextNumber;
	byte[] prevNumber;
	int layoutOffset;
	boolean loading;
	ScriptPlayer resultScript;
	int pendingResult;
	javax.microedition.lcdui.Image fontImage;
	Image headerImage;
	Image rewardFrameImage;
	Image iconStrip;
	Image markImage;
	int iconSize;
	char[] rightSoftKeyText;
	char[] descriptionLabel;
	char[] statusText;
	char[] doneStatusText;
	char[] newStatusText;
	char[] hiddenNameText;
	char[] specialStatusText;
	Animation2 skillTabGlow;
	char[] leftSoftKeyText;
	char[] mainMissionLabel;
	char[] sideMissionLabel;
	char[] rewardLabel;
	char[] moneyLabel;
	char[] expLabel;
	char[] rewardItemName;
	char[] rewardItemDesc;
	Image tabImage0;
	Image tabImage2;
	Image tabImage1;
	Image tabImage3;
	int category;
	int skillIndex;
	boolean detailsLoaded;
	int[] leftSkillIds;
	private boolean hasPlayerMarker;
	private int markerFrame;
	int[] rightSkillIds;
	char[] skillDescription;
	char[] skillTitle;
	char[] categoryName;
	boolean confirmed;
	int[] dataTable;
	int posY;
	int frameCounter;
	int numberHead;
	int bonusB;
    Image backImage;
    short loadState;
    int centeredViewY;
    int centeredViewX;
    Animation2 cursorSprite;
    int scriptTextColor;
    int scriptPos;
    int scriptLen;
    int blinkTick;
    public boolean sceneFrozen;
    public boolean finished2;
    Animation2 titleSprite;
    Image scoreImage;
    Image iconImage;
    int scoreDigitWidth;
    Image healthImage;
    Image manaImage;
    Image xpImage;
    Animation2 menuSprite;
    boolean flagCs;
    Image coinImage;
    Image plainTabImage;
    Image selectedTabImage;
    Image frameImage;
    Image panelImage;
    Image bannerImage;
    Image rightCapImage;
    Image leftCapImage;
    Image sliderImage;
    Image hpBarImage;
    Image mpBarImage;
    Image keyImage;
    Image crownImage;
    Image tabBackImage;
    Image footerImage;
    Image plainTabIconImage;
    int plainTabIconHeight;
    Image tabIconImage;
    int tabIconHeight;
    char[] goldLabel;
    char[] levelLabel;
    char[] hpLabel;
    char[] mpLabel;
    char[] leftCommandText;
    char[] rightCommandText;
    char[] defenseLabel;
    char[] speedLabel;
    char[] attackLabel;
    char[] maxMpLabel;
    private int[] effectPos;
    private Image closeImage;
    private Image particleImage;
    private Animation2 risingSprite;
    private Animation2 dropSprite;
    private Image glintImage;
    private int backdropColor;
    private Image buttonImage;
    int[] listItem;
    Assets assets;
    Registry animationBank;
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
    Image edgeImage;
    int[] pathSteps;
    short pathTarget;
    int targetY;
    int stepX;
    int stepY;
    Image tabMiddleImage;
    Image tabRightImage;
    Image tabLeftImage;
    Animation2 effectAnim;
    boolean heldItemShown;
    short heldItemId;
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
    Animation2 cursorAnim;
    boolean bagOpen;
    Animation2 titleAnim;
    boolean confirmShown;
    MenuEntry currentItem;
    Image digitImage;
    boolean hudReady;
    boolean hpFlashActive;
    boolean tutorialPrompted;
    Image cursorImage;
    Image menuButtonImage;
    Image slotImage;
    int viewX;
    char[] loadingChars;
    int loadingFrame;
    char[] helpText;
    int viewY;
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
    short selectedItemId;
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
    boolean pathDone;
    int idleTicks;
    boolean inputBlocked;
    final int maxLines;
    public Animation2[] panelSprites;
    final int[] menuTabs;
    final int[] bagTabs;
    Animation2 pathAnim;
    int animTicks;
    boolean menuOpen;
    boolean hasCaption;
    String captionText;
    int mapId;
    int mapWidth;
    int mapHeight;
    int animOffset;
    boolean glowing;
    boolean artifactAuraPlaying;
    Item hoverItem;
    int tipRowCount;
    int tipRow;
    char[] tipTitle;
    char[] tipMenuText;
    int[] tipMenuCodes;
    int tipBoxHeight;
    int tipBoxWidth;
    private int footprintHead;
    private int footprintCount;
    private int[] effectSlots;
    private int[] effectColors;
    private char[] menuTitle;
    char[] textChars;
    int[] fxPoints;
    int[] extraValues;
    final int maxCount;
    private int[] footprints;
    private int currentMode;
    int listX;
    int listY;
    int listWidth;
    int listRows;
    final short[] treasureIds;
    
    private final static int MAX_SPIRIT_ID = 126;
   boolean halted;
   int[] spanColors;
   boolean effectOnce;
   int pageSegmentChar;
   int tickCount;
   public Animation2 trailSprite;
   boolean introActive;
   int[] lineLengths;
   int scrollOffset;
   char[] scriptChars;
   boolean scriptDone;
   int scriptAlpha;
   Image softKeyIcons;
   boolean transitionRunning;
   int transitionId;
   int transitionStep;
   boolean blinkPhase;
   boolean canInput;
   boolean swordGuideActive;
   int swordLessonStep;
   int[] starPositions;
   int eventTail;
   boolean treasureLessonDone;
   boolean treasureLessonOn;
   int treasureLessonStep;
   boolean bagLessonDone;
   boolean bagLessonOn;
   boolean taskListShown;
   int taskListStep;
   int menuBaseX;
   private int[] trailPositions;
   private int trailFrame;
   private int trailType;
   private boolean fadeHoldBlack;
   private boolean fadeHeldBlack;
   private Animation2[] fxBursts;
   private int introTicks;
   private boolean arrowsActive;
   private boolean trailActive;
   int[] slotValues;
   char[] nameChars;
   char[] levelChars;
   char[] valueChars;
   boolean pending;
   Animation2 highlightAnim;
   boolean introMode;
   Image introImage;
   Animation2 effectC;
   int[] eventQueue;
   int fadeLimit;
   private int arrowIndex;
   final int[][] arrowOffsets;
   char[] detailChars;
   static boolean equipLessonDone;
   static boolean rechargeLessonDone;
   public Animation2 heroMark;
   public boolean heroMarkShown;
   boolean stateChanged;
   int stageIndex;
   Image namePlateImage;
   Image dividerImage;
   char[] talkText;
   int choiceIndex;
   Image smallDigitImage;
   Image largeDigitImage;
   Image largeDigitHeader;
   Animation2 moreTextSprite;
   int pageSegment;
   int nextSegment;
   boolean textDirty;
   int textOffset;
   boolean updatePending;
   ScriptPlayer lessonScript;
   boolean rechargeGuideActive;
   int rechargeLessonStep;
   char[] helpLabel;
   char[] mainMenuLabel;
   char[] saveLabel;
   char[] loadLabel;
   char[] musicLabel;
   boolean showDetail;
   int detailOffset;
   char[] effectName;
   char[] effectDesc;
   char[] itemStateText;
   private int overlayColor;
   private boolean overlayVisible;
   private boolean shakeActive;
   private int shakeCounter;
   Animation2 effectAnimation;
   int[] tempValues;
   int[] tempOffsets;
   boolean waiting;
   Animation2 hitAnimation;
   int[] colorTable;
   int baseY;
   boolean portraitOnRight;
   int portraitX;
   int talkPanelWidth;
   boolean talkPanelOpening;
   final int rowCount;
   final int columnCount;
   char[][] chatLines;
   int chatIndex;
   int chatHead;
   int chatCount;
   /** 属性加成 */
   final int[] successRates;
   final short[] artifactIds;
   Animation2 portraitSprite;

    public Animation2 menuPanel;
    boolean flagL;
    char[] titleChars;
    int blinkTimer;
    public Animation2 targetMarker;
    boolean hasText;
    char[] pendingText;
    boolean confirming;
    int confirmCode;
    int equipDelta;
    boolean scrollReady;
    int scrollMinX;
    int scrollStepX;
    boolean scrollReadyY;
    int scrollMinY;
    int scrollStepY;
    char[] treasureText;
    boolean pauseFlag;
    int bagIndex;
    private Image padArrowPressedImage;
    private Image padArrowImage;
    private Image fireIcon;
    private Image fireGlow;
    private boolean epitaphShown;
    char[] extraText;
    Animation2 potionBurst;
    int viewWidth;
    int viewHeight;
    final int panelMargin;
    int pressDepth;
    char[] labelChars;

    /** Trace value written by MessageBox while it works through a dialog (100..110). */
    static int debugStage;
    /** The treasure (法宝) lesson is done; until then a bound monster cannot be killed. */
    static boolean faBaoLessonDone;
    /** A script runs a teach sequence; MessageBox.close ends it through endTutorial. */
    boolean teachMode;
    /** The skill lesson was started by a script, which waits for its end. */
    boolean teachByScript;
    boolean skillActive;
    boolean tutorialPending;
    boolean rideBlocked;
    boolean sceneDone;
    boolean controlLocked;
    boolean inputAllowed;
    boolean touchActive;
    boolean hintEnabled;
    boolean loadingSave;
    boolean fastForward;
    boolean autoSkip;
    char[] pendingMessage;
    char[] activeText;
    QuestStep activeQuest;
    short tipX;
    short tipY;
    boolean tipArrow;
    char[] tipText;
    boolean shopVisible;
    boolean suppressDrawing;
    ItemData artifactAura;
    ItemData treasureAura;
    Animation2 mapEffect;
    int mapClipX;
    /** A mini-game screen (pipes, wheel, sword flight) is pushed over the map. */
    boolean miniGameOpen;
    /** Read position of the key event ring that logEvent writes. */
    int eventHead;
    /** Image shown by a script over the map until the player confirms. */
    Image scriptImage;
    /** Result face of the dice shown by a script, 0 when none is shown. */
    int diceValue;
    int diceTicks;
    /** Route markers set by a script, drawn over their sprites. */
    Animation2[] routeMarkers;

    public GameScreen2() {
        opaque = true;
        swordIds = new short[] { 0, 1, 3, 4, 5, 6, 7, 8 };
        armorIds = new short[] { 2, 10, 11, 12, 13, 14 };
        stoneIds = new short[] { 81, 38, 37, 36, 35, 34 };
        artifactIds = new short[] { 122, 123, 124 };
        treasureIds = new short[] { 118, 119, 120, 121 };
        successRates = new int[] { 100, 90, 80, 70, 60, 50, 40, 30, 20, 10 };
        menuTabs = new int[] { 0, 1, 2, 3, 4, 5, 6 };
        bagTabs = new int[] { 7, 8 };
        arrowOffsets = new int[][] { { 40, 4, 8 }, { 36, 4, 8 }, { 32, 4, 8 }, { 28, 4, 8 } };
        bagPageRows = 9;
        maxLines = 10;
        maxCount = 20;
        panelMargin = 20;
        rowCount = 2;
        columnCount = 6;
        viewWidth = Screen.width;
        viewHeight = Screen.height;
        systemItems = new int[] { 0, 1, 2, 3, 4 };
        tipMenuCodes = new int[5];
        footprints = new int[20];
        eventQueue = new int[32];
        chatLines = new char[100][];
        panelSprites = new Animation2[2];
        values = new int[7];
        heldButton = -1;
        highlightIndex = -1;
        currentMode = -1;
        world = GameState.getInstance();
        keys = new Controller();
        textRenderer = BitmapFont.getInstance();
        stringTable = StringTable.getInstance();
        assets = Assets.getInstance();
        animationBank = Registry.getInstance();
        messageBox = new MessageBox();
        messageBox.callback = this;
        choiceMenu = Game.gameMenu;
        initSlots();
    }

    public void keyPressed(int key) {
        logEvent(key, 0);
    }

    public void keyReleased(int key) {
        logEvent(key, 2);
    }

    public void pointerPressed(int x, int y) {
        // Taps on the map and on the menu pages become key events in the ring (logEvent), so they
        // are handled on the update thread in the same order as real keys.
        if (loadingLock || busy && loadState != 1) {
            return;
        }
        if (messageBox.isActive()) {
            // in the talisman lesson a tap is its fire key, and at its 9-key step only the 9 icon
            if (!bossPending) {
                messageBox.onTouch(x, y);
            } else if (equipStep == 2) {
                handleIconTouch(x, y);
            } else {
                logEvent(-5, 0);
            }
            return;
        }
        if (scriptChars != null || introMode) {
            handlePointerSelect(x, y);
            return;
        }
        if (introActive) {
            handlePointerExit(x, y);
            return;
        }
        if (Game.gameMenu != null && Game.gameMenu.isBusy()) {
            Game.gameMenu.handlePointerPressed(x, y);
            return;
        }
        if (menuVisible) {
            if (tipMenuOpen) {
                hitTestRow(x, y);
            } else {
                handlePointerButton(x, y);
                handlePointerButtons(x, y);
                handleTouch(x, y);
            }
            return;
        }
        if (talkPanelShown) {
            handlePointerSelect(x, y);
            return;
        }
        handlePointerMenu(x, y);
        handleIconTouch(x, y);
        handleTouch(x, y);
    }

    /** Sliding a finger over the pad moves the held direction with it. */
    public boolean pointerDragged(int x0, int y0, int x1, int y1) {
        if (menuVisible || talkPanelShown || messageBox.isActive()) {
            return false;
        }
        keys.release();
        return handleTouchButton(x1, y1);
    }

    /** The two soft-key icons at the top right of the map: menu and store (handlePointerMenu). */
    private void drawSoftKeyIcons(Graphics g) {
        int w = softKeyIcons.getWidth() >> 1;
        int h = softKeyIcons.getHeight();
        int menuX = Screen.width - w - 20;
        int menuY = 10;
        if (GameCanvas.layoutIndex == 1) {
            menuY = 10 + h;
        } else {
            menuX -= w;
        }
        DrawUtil.drawRegion(g, softKeyIcons, menuX, menuY, 0, 0, w, h);
        DrawUtil.drawRegion(g, softKeyIcons, Screen.width - w - 20, 10, w, 0, w, h);
    }

    public void pointerReleased(int x, int y) {
        // Releasing ends every held direction and the fire button of the touch pad.
        // (the fire button, heldButton 14, lets go as fire: the hero's attack is queued)
        int released = heldButton == 14 ? -5 : 0;
        heldButton = -1;
        if (Game.gameMenu != null) {
            // a tapped store row is only marked; the release chooses it
            Game.gameMenu.onPointerReleased(x, y);
        }
        if (!menuVisible) {
            // through the ring, so that it comes after the presses of the same touch
            logEvent(released, 2);
        }
    }

    public void onStart() {
        // The "yes" answer of a confirm box; counter tells which question was asked.
        switch (messageBox.counter) {
            case 6:
                // load the chosen slot
                beginLoading();
                break;
            case 10:
                saveGame();
                break;
            case 14:
                // buy saving anywhere for 20000 gold
                if (Game.hero.money >= 20000) {
                    Game.hero.money -= 20000;
                    GameMenu.saveUnlocked = true;
                    Game.gameMenu.saveSettings();
                    saveGame();
                } else {
                    showNotEnoughMoney();
                }
                break;
            case 8:
                // not enough money: open the store on the gold page
                Game.gameMenu.setMenuMode(1);
                break;
            case 20:
                Game.gameMenu.setMenuMode(Game.gameMenu.purchaseId);
                break;
            case 109:
                // the hero fell: the revive is bought in the store (mode 3); a refused payment
                // ends the game as "no" does
                Game.gameMenu.setMenuMode(3);
                break;
            case 114:
                // the treasure's spirit ran out: the ultimate spirit stone is bought (mode 8)
                Game.gameMenu.setMenuMode(8);
                break;
            case 16:
                GameCanvas.popScreen();
                returnToTitle();
                break;
            case 115:
                // falls through after the callback: the equipment page opens as for 112
                if (waitingScript != null) {
                    waitingScript.onCallback(0, 0, null);
                }
            case 112:
                // an item was gained: the equipment page opens on it
                menuVisible = true;
                menuState = 1;
                enterPage();
                focusPage();
                selectEquipCell(selectedItemId);
                break;
            case 111:
                // a strengthening stone was gained: go to the upgrade page
                menuVisible = true;
                menuState = 2;
                focusInPage = true;
                enterPage();
                break;
            case 7:
            case 12:
            case 110:
                // "yes": the script handlers take 200 as the confirming code (400 is "no", onEnd)
                if (waitingScript != null) {
                    waitingScript.onCallback(200, 1, null);
                }
                break;
            default:
                if (waitingScript != null) {
                    waitingScript.onCallback(0, 1, null);
                }
                break;
        }
    }

    public ScriptPlayer getState() {
        return waitingScript;
    }

    public void update() {
        if (busy && (loadState != 1 || phase <= 2) || miniGameOpen) {
            // The loader thread owns the world until the scene stands (a new game's opening
            // script then runs while the world moves), and a mini-game pushed over the map holds
            // it still.
            return;
        }
        updateFrame();
    }

    /**
     * Hands out the key events that keyPressed and the touch handlers put into the ring, in the
     * order they came, while this is the game's screen (a return to the title drops the rest).
     * The high half of an entry is the key, the low half 0 for a press, 1 for a press held by the
     * touch pad and 2 for a release.
     */
    private void processEvents() {
        while (eventHead != eventTail && Game.screen == this) {
            int event = eventQueue[eventHead];
            eventHead++;
            if (eventHead >= eventQueue.length) {
                eventHead = 0;
            }
            int key = event >> 16;
            int code = event & 0xffff;
            if (code == 2) {
                // a released key is let go, so the hero stops walking, and a released fire queues
                // the attack; a lifted touch (key 0) lets go of the pad's four directions
                if (key == 0) {
                    for (int k = -4; k <= -1; k++) {
                        keys.releaseKey(k);
                    }
                } else {
                    keys.releaseKey(key);
                }
                if (Game.hero != null) {
                    Game.hero.onKeyRelease(key);
                }
            } else if (code == 1) {
                if (!controlLocked && !inputBlocked) {
                    keys.pressKey(key);
                }
            } else {
                onKeyPressed(key);
            }
        }
    }

    /** The key dispatch: the open overlay, then the menu page, then the map. */
    private void onKeyPressed(int key) {
        if (loadingLock) {
            return;
        }
        if (scriptChars != null) {
            advanceScript(key);
            if (scriptDone) {
                scriptChars = null;
                if (waitingScript != null) {
                    waitingScript.onCallback(0, 0, null);
                }
            }
            return;
        }
        if (introMode) {
            handleIntroKey(key);
            return;
        }
        if (introActive) {
            handleScrollTextKey(key);
            return;
        }
        if (scriptImage != null || diceValue != 0) {
            if (key == -5 || key == 53 || key == -6) {
                closePanel();
            }
            return;
        }
        if (menuTitle != null) {
            handleGameOverKey(key);
            return;
        }
        if (Game.gameMenu != null && Game.gameMenu.isBusy()) {
            Game.gameMenu.handleKeyPressed(key);
            return;
        }
        // the talisman lesson takes its keys; at its 9-key step no other key closes the message
        if (equipStep != 0 && messageBox.isActive() && (handleEquipKey(key) || equipStep == 2)) {
            return;
        }
        if (menuVisible) {
            if (upgradeLessonOn) {
                handleUpgradeLessonKey(key);
            } else if (artifactLessonOn && menuState == 1) {
                handleEquipPageKey(key);
            } else if (swordGuideActive) {
                handleSwordLessonKey(key);
            } else if (rechargeGuideActive) {
                handleRechargeLessonKey(key);
            } else if (bagLessonOn) {
                handleBagLessonKey(key);
            } else if (treasureLessonOn) {
                handleTreasureLessonKey(key);
            } else if (taskListShown) {
                handleTaskListKey(key);
            } else if (messageBox.isActive()) {
                messageBox.onKeyPressed(key);
            } else if (menuState >= 7) {
                handleShopPageKey(key);
                if (!confirmPending) {
                    menuVisible = false;
                }
            } else if (tipMenuOpen) {
                handleTipMenuKey(key);
            } else {
                handleMenuPageKey(key);
            }
            return;
        }
        if (messageBox.isActive()) {
            messageBox.onKeyPressed(key);
            // a quest's reward dialog goes on line by line as its message closes
            if (activeQuest != null && !messageBox.isActive() && activeQuest.step()) {
                activeQuest = null;
            }
            return;
        }
        if (talkPanelShown || blinking) {
            handleMapKey(key);
            return;
        }
        if (controlLocked || inputBlocked) {
            // a script holds the hero still
            return;
        }
        switch (key) {
            case -6:
                // the left soft key opens the in-game menu
                openMenu();
                break;
            case -7:
                // the right soft key opens the store
                if (Game.gameMenu != null) {
                    Game.gameMenu.enterMenu();
                }
                break;
            default:
                handleMapKey(key);
                break;
        }
    }

    /** Opens the in-game menu on the status page with the focus on the tab bar. */
    private void openMenu() {
        if (Game.script != null && !Game.script.isFinished()) {
            return;
        }
        keys.clear();
        menuVisible = true;
        focusInPage = false;
        menuState = 0;
        enterPage();
    }

    private void closePanel() {
        if (scriptImage != null) {
            scriptImage = null;
        }
        diceValue = 0;
        if (waitingScript != null) {
            waitingScript.onCallback(0, 0, null);
        }
    }

    /** Pages the talk panel: a confirm shows the next two lines, or closes it after the last. */
    private void updateInput() {
        if (talkPanelOpening) {
            return;
        }
        if (keys.isKeyPressed(14) || keys.isKeyPressed(5)) {
            keys.clearKeys();
            if (nextSegment < textSpans.length) {
                pageSegment = nextSegment;
                pageSegmentChar = nextSegmentChar;
            } else {
                talkPanelShown = false;
                portraitAnimId = 0;
                if (waitingScript != null) {
                    waitingScript.onCallback(0, 0, null);
                }
            }
        }
    }

    /** Per-frame work of the map view: play time, the path input and the pending lessons. */
    private void updateTimer() {
        elapsedTime++;
        if (pathActive) {
            updatePathInput();
        }
        checkArtifactTutorial();
    }

    /**
     * The hero's message about skills (a level-up, or the flight tile without the skill) is
     * showing: closing it starts the skill lesson (MessageBox.close, teachMode). Checked while the
     * message shows, since the world and updateTimer stand still then.
     */
    private void checkSkillTutorial() {
        if (tutorialPending) {
            tutorialPending = false;
            if (Game.getVar("技能教学") == 0) {
                teachMode = true;
            }
        }
    }

    /** Runs the script of the scene once loading has finished. */
    private void handleSceneLoad() {
        runScript();
    }

    /** Starts the loader thread for the state set in loadState. */
    private void startLoader() {
        loadingLock = false;
        startThread();
    }

    /**
     * One pass of the loader for state 1, a new game: resources, scene, then the opening script
     * "scene1", which runs on this thread until it ends. The loading splash goes once the scene
     * stands.
     */
    private void loadNewGamePass() {
        boolean starting = phase == 2;
        loadStep();
        if (starting) {
            GameCanvas.popScreen();
        }
        sleepBriefly();
    }

    /** One pass of the loader for state 3: resources and scene, then the game saved in slot saveSlot. */
    private void loadSavedGamePass() {
        if (phase < 2) {
            loadStep();
        } else {
            // No script has created the hero of a game continued from the title.
            Game.hero = new Hero();
            Game.hero.loadRole("role1.dat");
            loadSlot();
            busy = false;
            GameCanvas.popScreen();
        }
    }

    /** Loads the game saved in slot saveSlot from the in-game menu (state 4). */
    private void finishLoading() {
        resetGame();
        loadSlot();
        loadingLock = false;
        menuVisible = false;
        focusInPage = false;
        drawMode = 0;
        busy = false;
    }

    private void loadSlot() {
        loadingSave = true;
        try {
            DataInputStream stream = Game.store.load(saveSlot);
            if (stream != null) {
                readGame(stream);
                stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadingSave = false;
    }

    /** Reads a saved game: hero, map, missions, variables. */
    private void readGame(DataInputStream stream) throws IOException {
        Game.hero.readState(stream);
        readVariables(stream);
        MissionManager.getInstance().readStates(stream);
        Game.map = new TileMap(String.valueOf(mapId));
        Game.map.readState(stream);
        int count = stream.readShort();
        for (int i = 0; i < count; i++) {
            Monster npc = new Monster();
            npc.load(stream);
            world.registerNpc(npc);
            if (npc.present) {
                // shown when saved: back in the world and in its layer
                npc.visible = true;
                world.activateNpc(npc);
                npc.addToManager();
            }
        }
        count = stream.readShort();
        for (int i = 0; i < count; i++) {
            RoleData role = world.findRoleData(stream.readUTF());
            MenuEntry box = new MenuEntry(stream.readUTF(), stream.readShort(), stream.readShort());
            box.boxData = role;
            animationBank.load(role.kind, box);
            box.setScripts(GameState.readScript(stream), GameState.readScript(stream));
            box.refresh();
            box.visible = true;
            Game.actorLayer.add(box);
            world.addBox(box);
        }
        // the missions mark their NPCs again
        MissionManager.getInstance().tick();
        Game.actorLayer.add(Game.hero);
        Game.hero.refresh();
        refreshItemList();
        followHero();
    }

    /** Writes the game into slot saveSlot. */
    private void saveGame() {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            Game.hero.writeState(stream);
            mapId = Game.map.mapId;
            writeVariables(stream);
            MissionManager.getInstance().writeStates(stream);
            Game.map.saveState(stream);
            // the NPCs and monsters, each with its place, state and scripts
            Monster[] npcs = world.npcs;
            stream.writeShort(npcs.length);
            for (int i = 0; i < npcs.length; i++) {
                npcs[i].save(stream);
            }
            // the boxes not opened yet, each with its data file, place and scripts
            int boxCount = world.boxes.size();
            stream.writeShort(boxCount);
            for (int i = 0; i < boxCount; i++) {
                MenuEntry box = (MenuEntry) world.boxes.elementAt(i);
                stream.writeUTF(box.boxData.file);
                stream.writeUTF(box.name);
                stream.writeShort(box.posX);
                stream.writeShort(box.posY);
                GameState.writeScript(stream, box.mode2Script);
                GameState.writeScript(stream, box.normalScript);
            }
            stream.close();
            StringBuffer line1 = new StringBuffer();
            line1.append("Lv.").append(Game.hero.getLevel()).append(' ').append(Game.map.mapName);
            StringBuffer line2 = new StringBuffer();
            long seconds = elapsedTime / 10;
            line2.append(seconds / 3600).append(':').append(seconds / 60 % 60).append(':').append(seconds % 60);
            Game.store.save(saveSlot, line1.toString().toCharArray(), line2.toString().toCharArray(),
                    bytes.toByteArray());
            messageBox.callback = this;
            messageBox.showMessage("存档成功");
        } catch (Exception e) {
            e.printStackTrace();
            messageBox.showMessage("存档失败");
        }
    }

    /** The treasure (法宝) lesson shown when a bound monster is low on hp. */
    private void showFaBaoTeaching() {
        if (!messageBox.isActive()) {
            pauseFlag = false;
            faBaoLessonDone = true;
            Game.setVar("法宝教学", 1);
            startTreasureTutorial();
        }
    }

    /**
     * The talisman lesson goes on once the boss scene it started has ended: rage is full and the
     * 9 key is taught (equipStep 2, handleEquipKey).
     */
    private void checkMagicTeaching() {
        if (equipStep == 12 && (Game.script == null || Game.script.isFinished()) && !messageBox.isActive()) {
            Game.hero.rage = 100;
            rageIconBlinking = true;
            equipStep = 2;
            messageBox.callback = null;
            messageBox.showMessage("神力值已满，按9键或触摸9键图标释放必杀技");
        }
    }

    /** Equipment slot of each item type: 1 sword, 2 armour, 3 treasure, 4 talisman. */
    private int slotOfType(int type) {
        switch (type) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            default:
                return -1;
        }
    }

    /** Moves the equipment page's focus onto the cell of the item id. */
    private void selectEquipCell(short id) {
        short[][] rows = { artifactIds, swordIds, armorIds, treasureIds };
        short[] firsts = { -1, 9, 16, MAX_SPIRIT_ID };
        for (int col = 0; col < 4; col++) {
            if (firsts[col] == id) {
                focusCol = col;
                focusRow = 0;
                refreshItemInfo();
                return;
            }
            for (int i = 0; i < rows[col].length; i++) {
                if (rows[col][i] == id) {
                    focusCol = col;
                    focusRow = col == 0 ? i : i + 1;
                    refreshItemInfo();
                    return;
                }
            }
        }
        focusCol = 4;
        focusRow = 0;
        bagScroll = 0;
        for (int i = 0; i < bagItems.length; i++) {
            if (bagItems[i].getTemplateId() == id) {
                if (i >= bagPageRows) {
                    bagScroll = i - bagPageRows + 1;
                }
                focusRow = i - bagScroll;
                break;
            }
        }
        refreshItemInfo();
    }

    /** Reloads the item detail of the equipment page after the focus moved. */
    private void refreshItemInfo() {
        loadItemInfo(focusCol, focusRow);
    }

    /** Number of cells in the equipment row focusCol. */
    private int rowLength() {
        switch (focusCol) {
            case 0:
                return artifactIds.length;
            case 1:
                return swordIds.length + 1;
            case 2:
                return armorIds.length + 1;
            case 3:
                return treasureIds.length + 1;
            default:
                if (bagItems == null) {
                    return 0;
                }
                return bagItems.length < bagPageRows ? bagItems.length : bagPageRows;
        }
    }

    /** Keeps focusRow inside the row after a change of focusCol. */
    private void clampFocusRow() {
        int count = rowLength();
        if (focusRow >= count) {
            focusRow = count - 1;
        }
        if (focusRow < 0) {
            focusRow = 0;
        }
        bagScroll = 0;
    }

    /** Rebuilds the bag list of the equipment page from the hero's inventory. */
    private void refreshItemList() {
        bagItems = Game.hero.getStackableItems();
        if (bagItems == null) {
            bagItems = new Item[0];
        }
        if (bagScroll > 0 && bagScroll + bagPageRows > bagItems.length) {
            bagScroll = bagItems.length - bagPageRows;
            if (bagScroll < 0) {
                bagScroll = 0;
            }
        }
    }

    /** Runs the action of the row tipRow of the item menu that showItemTip opened. */
    private void runTipAction() {
        Item item = selectedItem;
        tipMenuOpen = false;
        tipMenuText = null;
        if (item == null) {
            return;
        }
        Hero hero = Game.hero;
        Item[] slots = hero.equipment;
        switch (tipMenuCodes[tipRow]) {
            case 0:
                // upgrade: the upgrade page opens on the item's row
                menuState = 2;
                enterPage();
                onSecondRow = item.getType() == 2;
                short[] ids = onSecondRow ? armorIds : swordIds;
                for (int i = 0; i < ids.length; i++) {
                    if (ids[i] == item.getTemplateId()) {
                        upgradeItemIndex = i + 1;
                    }
                }
                refreshUpgrade();
                return;
            case 2: {
                // equip: the old item's stats go before the new one's are applied
                int slot = slotOfType(item.getType());
                if (item.template.requiredLevel > hero.getLevel()) {
                    messageBox.showPlainMessage(stringTable.get((short) 34));
                } else if (slot >= 0 && slots[slot] != item) {
                    if (slots[slot] != null) {
                        slots[slot].removeStats();
                    }
                    item.applyStats();
                    slots[slot] = item;
                    hero.recalcStats();
                    hero.refreshAuras();
                    if (slot == 3) {
                        playComboEffect();
                    }
                }
                break;
            }
            case 3: {
                // recharge (充灵): a spirit stone fills the treasure's spirit
                if (hero.getItem((short) 125) != null) {
                    item.addDurability(500);
                    hero.removeItems((short) 125, 1);
                    hero.recalcStats();
                    refreshItemList();
                } else {
                    messageBox.showMessage("没有补气石，无法充灵");
                }
                break;
            }
            case 5:
                // use one of a stack
                item.use();
                hero.removeItems(item.getTemplateId(), 1);
                hero.refreshPotions();
                refreshItemList();
                break;
            default:
                break;
        }
        refreshItemInfo();
    }

    /** Enters the page menuState: loads what it shows and resets its cursor. */
    private void enterPage() {
        hoverName = null;
        hoverDesc = null;
        tipMenuOpen = false;
        tipMenuText = null;
        switch (menuState) {
            case 1:
                refreshItemList();
                clampFocusRow();
                refreshItemInfo();
                break;
            case 2:
                upgradeItemIndex = 0;
                stoneSlot = 0;
                onSecondRow = false;
                onBottomRow = false;
                upgradeStone = null;
                refreshUpgrade();
                break;
            case 3:
                detailsLoaded = true;
                skillIndex = 0;
                setupSkillColumns();
                break;
            case 4:
                detailMode = false;
                detailExtra = false;
                inLeftList = false;
                inBottomList = false;
                leftSelected = 0;
                leftFirst = 0;
                bottomSelected = 0;
                bottomFirst = 0;
                listSide = 0;
                MissionManager missions = MissionManager.getInstance();
                // main missions above, side missions below
                leftMenu = missions.getMainMissions();
                bottomItems = missions.getSideMissions();
                if (leftMenu == null) {
                    leftMenu = new QuestStep[0];
                }
                break;
            case 5:
                if (linkStart == null) {
                    loadMinimapData();
                }
                questMapId = MissionManager.getInstance().findMainMapId();
                break;
            case 6:
                drawMode = 0;
                systemRow = 0;
                break;
            case 7:
            case 8:
                pageRow = 0;
                pageCol = 0;
                refreshItemList();
                refreshHoverInfo();
                break;
            default:
                break;
        }
    }

    /**
     * Puts the focus from the tab bar into the page. On the minimap page the map is scrolled so
     * the current map's node is in the middle of the view.
     */
    private void focusPage() {
        if (menuState == 0) {
            // the status page has nothing to pick: the keys stay on the tab bar
            return;
        }
        focusInPage = true;
        if (menuState != 5) {
            return;
        }
        if (linkStart == null) {
            loadMinimapData();
        }
        if (nodeIds == null || Game.map == null) {
            return;
        }
        for (int i = 0; i < nodeIds.length; i++) {
            if (nodeIds[i] == Game.map.mapId) {
                scrollX = nodeX[i] - (Screen.width >> 1);
                scrollY = nodeY[i] - (Screen.height - 115 >> 1);
                break;
            }
        }
        if (scrollX > mapWidth - Screen.width + 20) {
            scrollX = mapWidth - Screen.width + 20;
        }
        if (scrollX < 0) {
            scrollX = 0;
        }
        if (scrollY > mapHeight - Screen.height + 125) {
            scrollY = mapHeight - Screen.height + 125;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
    }

    /** Advances the pulse of the red tutorial frames, 0 to 3 and back to 0. */
    private void stepHighlight() {
        pulseInset++;
        if (pulseInset > 3) {
            pulseInset = 0;
        }
    }

    /** Confirm on the system page: save, load, music, help or back to the title. */
    private void confirmSystemItem() {
        if (!focusInPage) {
            return;
        }
        switch (systemItems[systemRow]) {
            case 0:
                drawMode = 1;
                saveSlot = 0;
                break;
            case 1:
                drawMode = 2;
                saveSlot = 0;
                break;
            case 2:
                drawMode = 3;
                break;
            case 3:
                drawMode = 4;
                helpText = stringTable.get((short) 105);
                helpScroll = 0;
                break;
            case 4:
                messageBox.callback = this;
                messageBox.counter = 16;
                messageBox.showConfirm("是否返回主菜单？".toCharArray());
                break;
        }
    }

    /** The equipment page (menuState 1): five rows of cells, the detail and the item menu. */
    private void drawShopPanel(Graphics g) {
        Hero hero = Game.hero;
        Item[] slots = hero.equipment;
        int cursorX = 0;
        int cursorY = 0;
        int[] rowY = { 44, 79, 112, 145, 178 };
        for (int col = 0; col < 5; col++) {
            int count;
            if (col == 4) {
                count = bagItems == null ? 0 : (bagItems.length < bagPageRows ? bagItems.length : bagPageRows);
            } else {
                count = col == 0 ? artifactIds.length : (col == 1 ? swordIds.length + 1 : (col == 2 ? armorIds.length + 1 : treasureIds.length + 1));
            }
            for (int row = 0; row < count; row++) {
                Item item;
                int x;
                int y = rowY[col];
                if (col == 4) {
                    x = panelX + 40 + row * 23;
                    item = bagItems[bagScroll + row];
                } else {
                    short id;
                    if (col == 0) {
                        id = artifactIds[row];
                        x = panelX + 46 + row * 30;
                    } else if (row == 0) {
                        id = col == 1 ? (short) 9 : (col == 2 ? (short) 16 : (short) MAX_SPIRIT_ID);
                        x = panelX + 10;
                    } else {
                        id = col == 1 ? swordIds[row - 1] : (col == 2 ? armorIds[row - 1] : treasureIds[row - 1]);
                        x = panelX + 46 + (row - 1) * 30;
                    }
                    item = hero.getItem(id);
                }
                g.drawImage(gridCellImage, x, y, 0);
                if (item != null) {
                    item.template.draw(g, x + 4, y + 4);
                    if (col < 4 && slots[slotOfType(item.getType())] == item) {
                        g.drawImage(equippedMarker, x, y, 0);
                    }
                    if (col == 4 && item.isStackable()) {
                        drawNumberIcon(g, item.amount, amountDigitImage, 5, x + 10, y + 16);
                    }
                } else if (col < 4) {
                    g.drawImage(emptyIcon, x + 4, y + 4, 0);
                }
                if (focusInPage && col == focusCol && row == focusRow) {
                    cursorX = x + 16;
                    cursorY = y + 17;
                }
            }
        }
        g.setColor(3817031);
        g.drawLine(0, 210, Screen.width, 210);
        if (showDetail && selectedItem != null) {
            g.setColor(0x9e5ed6);
            textRenderer.drawChars(g, selectedItem.template.name, panelX + 20, 216);
            g.setColor(0xfcf7e1);
            if (effectName != null) {
                textRenderer.drawChars(g, effectName, panelX + 20, 236);
            }
            if (effectDesc != null && selectedItem.getType() != 4) {
                textRenderer.drawChars(g, effectDesc, panelX + 160, 236);
            }
            if (itemStateText != null && selectedItem.getType() == 3) {
                textRenderer.drawChars(g, itemStateText, panelX + 20, 256);
            }
        }
        if (focusInPage) {
            if (artifactLessonOn) {
                drawArtifactLessonFrame(g, cursorX, cursorY);
            } else {
                g.drawImage(menuCursorImage, cursorX, cursorY, 0);
            }
            if (tipMenuOpen) {
                drawTipBox(g, tipMenuText, cursorX + 10, cursorY);
            }
        }
        drawOverlays(g, !focusInPage, true);
        if (!dirty) {
            dirty = true;
            drawMenuIcons(g);
        }
    }

    /** The frame and tab strip behind every menu page. */
    private void paintBackground(Graphics g) {
        if (menuState <= 6) {
            paintMenuTabs(g);
        }
    }

    /** Keys of the shop pages 7 (buy) and 8 (sell) while the focus is in the grid. */
    private void handleBuyKey(int key) {
        int count = menuState == 7 ? shopItems.length : (bagItems == null ? 0 : bagItems.length);
        int index = pageRow * 6 + pageCol;
        switch (key) {
            case -7:
                focusInPage = false;
                break;
            case -6:
            case -5:
            case 53:
                if (index < count && refreshHoverInfo()) {
                    quantity = 1;
                    quantityDialog = true;
                }
                break;
            case -4:
            case 54:
                if (pageCol < 5 && index + 1 < count) {
                    pageCol++;
                    refreshHoverInfo();
                }
                break;
            case -3:
            case 52:
                if (pageCol > 0) {
                    pageCol--;
                    refreshHoverInfo();
                }
                break;
            case -2:
            case 56:
                if (index + 6 < count) {
                    pageRow++;
                    refreshHoverInfo();
                }
                break;
            case -1:
            case 50:
                if (pageRow > 0) {
                    pageRow--;
                    refreshHoverInfo();
                } else {
                    focusInPage = false;
                }
                break;
        }
    }

    /** Keys of the quantity dialog of the shop: left/right change the amount, confirm deals. */
    private void handleQuantityKey(int key) {
        switch (key) {
            case -7:
                quantityDialog = false;
                break;
            case -3:
            case 52:
                if (quantity > 1) {
                    quantity--;
                }
                leftPressed = true;
                arrowPressed = true;
                break;
            case -4:
            case 54:
                int limit = 99;
                if (menuState == 8 && hoverItem != null) {
                    limit = hoverItem.isStackable() ? hoverItem.amount : 1;
                }
                if (quantity < limit) {
                    quantity++;
                }
                leftPressed = false;
                arrowPressed = true;
                break;
            case -6:
            case -5:
            case 53:
                quantityDialog = false;
                Hero hero = Game.hero;
                if (menuState == 7) {
                    if (buySpecialItem()) {
                        // a stone or card is used at once (or gold was short); other goods go to the bag
                    } else if (hero.money < price * quantity) {
                        showNotEnoughMoney();
                    } else {
                        hero.money -= price * quantity;
                        hero.addItems(selectedItemId, quantity);
                        hero.refreshPotions();
                        messageBox.showMessage("购买成功");
                    }
                } else if (hoverItem != null) {
                    hero.money += price * quantity;
                    hero.removeItems(hoverItem.getTemplateId(), quantity);
                    hero.refreshPotions();
                    refreshItemList();
                    if (pageRow * 6 + pageCol >= bagItems.length) {
                        pageRow = 0;
                        pageCol = 0;
                    }
                    refreshHoverInfo();
                    messageBox.showMessage("出售成功");
                }
                break;
        }
    }

    /** Second level of the mission detail: the rewards of the mission. */
    private void drawDetailPopup(Graphics g) {
        g.setColor(0);
        g.fillRect(40, 120, 173, 100);
        g.setColor(10063436);
        g.drawRect(40, 120, 173, 100);
        g.setColor(0xffffff);
        textRenderer.drawChars(g, rewardLabel, 50, 126);
        int y = 148;
        if (rewardItemName != null) {
            textRenderer.drawChars(g, rewardItemName, 50, y);
            y += 21;
        }
        if (rewardItemDesc != null) {
            textRenderer.drawWrapped(g, rewardItemDesc, 50, y, 153);
        }
    }

    /** Sets the two skill columns and the title of the skill category. */
    private void setupSkillColumns() {
        switch (category) {
            case 0:
                leftSkillIds = new int[] { 0, 1, 3, 2 };
                rightSkillIds = new int[] { 4, 5, 9 };
                break;
            case 1:
                leftSkillIds = new int[] { 7, 6, 8, 13 };
                rightSkillIds = new int[] { 11, 12, 10 };
                break;
            default:
                leftSkillIds = new int[] { 14, 15, 16 };
                rightSkillIds = new int[0];
                break;
        }
        String[] names = { "体技", "法宝", "神器" };
        categoryName = names[category].toCharArray();
        if (skillIndex >= leftSkillIds.length + rightSkillIds.length) {
            skillIndex = 0;
        }
        updateSkillText();
    }

    private int getSelectedSkillId() {
        return skillIndex < leftSkillIds.length ? leftSkillIds[skillIndex] : rightSkillIds[skillIndex - leftSkillIds.length];
    }

    /** Name and hint of the selected skill on the skills page. */
    private void updateSkillText() {
        int id = getSelectedSkillId();
        Hero hero = Game.hero;
        StringBuffer sb = new StringBuffer();
        sb.append(Hero.SKILL_NAMES[id]).append(" Lv.").append(hero.skillPoints[id]).append('/').append(hero.skillMaxLevels[id]);
        skillTitle = sb.toString().toCharArray();
        String hint = hero.getSkillHint(id);
        skillDescription = (hint != null ? hint : hero.getSkillDescription(id)).toCharArray();
    }

    /** Keys of the skills page (menuState 3). */
    private void handleSkillsPageKey(int key) {
        if (skillLessonOn) {
            // the skill lesson: only confirm goes on, and only at the steps that wait for it
            if (key != -5 && key != 53 && key != -6) {
                return;
            }
            if (skillLessonStep == 1 && detailsLoaded) {
                skillLessonStep = 2;
                tipOpenFrames = 0;
            } else if (skillLessonStep == 2 && !detailsLoaded) {
                skillLessonStep = 3;
                tipOpenFrames = 0;
            } else if (skillLessonStep == 4) {
                skillLessonOn = false;
                skillLessonStep = 0;
                skillLessonTicks = 0;
                if (teachByScript && waitingScript != null) {
                    teachByScript = false;
                    waitingScript.onCallback(0, 0, null);
                }
                return;
            } else {
                return;
            }
        }
        if (detailsLoaded) {
            switch (key) {
                case -7:
                    focusInPage = false;
                    break;
                case -6:
                case -5:
                case 53:
                case -2:
                case 56:
                    detailsLoaded = false;
                    skillIndex = 0;
                    updateSkillText();
                    break;
                case -3:
                case 52:
                    category = category > 0 ? category - 1 : 2;
                    setupSkillColumns();
                    break;
                case -4:
                case 54:
                    category = category < 2 ? category + 1 : 0;
                    setupSkillColumns();
                    break;
            }
            return;
        }
        int left = leftSkillIds.length;
        int total = left + rightSkillIds.length;
        switch (key) {
            case -7:
                detailsLoaded = true;
                break;
            case -6:
            case -5:
            case 53: {
                int id = getSelectedSkillId();
                Hero hero = Game.hero;
                if (confirmed) {
                    break;
                }
                String hint = hero.getSkillHint(id);
                if (hint != null) {
                    messageBox.showMessage(hint);
                } else if (hero.freeSkillPoints <= 0) {
                    messageBox.showMessage("技能点不足");
                } else {
                    confirmed = true;
                    popupCursor.reset();
                }
                break;
            }
            case -2:
            case 56:
                if (skillIndex + 1 < total && skillIndex + 1 != left) {
                    skillIndex++;
                    updateSkillText();
                }
                break;
            case -1:
            case 50:
                if (skillIndex > 0 && skillIndex != left) {
                    skillIndex--;
                    updateSkillText();
                } else {
                    detailsLoaded = true;
                }
                break;
            case -4:
            case 54:
                if (skillIndex < left && skillIndex + left < total) {
                    skillIndex += left;
                    updateSkillText();
                }
                break;
            case -3:
            case 52:
                if (skillIndex >= left) {
                    skillIndex -= left;
                    updateSkillText();
                }
                break;
        }
    }

    /** Keys of the minimap page (menuState 5): directions scroll while held. */
    private void handleMinimapKey(int key) {
        if (key == -7) {
            focusInPage = false;
            keys.clear();
        } else {
            keys.pressKey(key);
        }
    }

    /** The item detail of the upgrade page for the item at upgradeItemIndex. */
    private void refreshUpgrade() {
        upgradeStone = null;
        upgradeGains = null;
        upgradeItem = null;
        selectItem(upgradeItemIndex);
        if (onBottomRow) {
            updatePreview();
        }
    }

    /**
     * The stone at stoneSlot is put on the upgrade: its success rate and the item's values at the
     * next level, one token per stat, separated by spaces.
     */
    private void updatePreview() {
        if (upgradeItem == null) {
            return;
        }
        upgradeStone = Game.hero.getItem(stoneIds[stoneSlot]);
        int level = upgradeItem.level;
        int rate = stoneSlot == 0 ? 100 : successRates[level - 1];
        successRateText = new StringBuffer().append(rate).append('%').toString().toCharArray();
        upgradable = upgradeItem.canLevelUp();
        if (!upgradable) {
            upgradeGains = null;
            return;
        }
        int[] now = upgradeItem.computeStats(level);
        int[] next = upgradeItem.computeStats(level + 1);
        int main = upgradeItem.getType() == 1 ? 0 : 1;
        StringBuffer sb = new StringBuffer();
        sb.append('+').append(1);
        sb.append(' ').append('+').append(next[main] - now[main]);
        sb.append(' ').append('+').append(next[2] - now[2]);
        sb.append(' ').append('+').append(next[3] - now[3]);
        sb.append(' ').append('+').append(next[4] - now[4]);
        sb.append(' ').append('+').append(next[5] - now[5]);
        upgradeGains = sb.toString().toCharArray();
        glowStep = 0;
        glowing = true;
    }

    public boolean hasAllArmors() {
        for (int i = 0; i < armorIds.length; i++) {
            if (Game.hero.getItem(armorIds[i]) == null) {
                return false;
            }
        }
        return Game.hero.getItem((short) 16) == null;
    }

    public boolean hasAllSwords() {
        for (int i = 0; i < swordIds.length; i++) {
            if (Game.hero.getItem(swordIds[i]) == null) {
                return false;
            }
        }
        return Game.hero.getItem((short) 9) == null;
    }

    /** True for a strengthening stone. */
    public boolean hasStone(short id) {
        for (int i = 0; i < stoneIds.length; i++) {
            if (stoneIds[i] == id) {
                return true;
            }
        }
        return false;
    }

    /** Images of the menu frame, tabs and buttons. */
    private void loadButtonImages() {
        buttonImage = assets.loadImage((short) 160);
        closeImage = assets.loadImage((short) 161);
        frameBox = assets.loadImage((short) 162);
        tabBackImage = assets.loadImage((short) 163);
        footerImage = assets.loadImage((short) 164);
        selectedTabImage = assets.loadImage((short) 165);
        plainTabImage = assets.loadImage((short) 166);
        tabIconImage = assets.loadImage((short) 167);
        plainTabIconImage = assets.loadImage((short) 168);
        tabIconHeight = tabIconImage.getHeight() / 9;
        plainTabIconHeight = plainTabIconImage.getHeight() / 9;
        menuCursorImage = assets.loadImage((short) 169);
        cursorImage = menuCursorImage;
        selectImage = assets.loadImage((short) 170);
        slotFrameImage = assets.loadImage((short) 171);
        gridCellImage = assets.loadImage((short) 172);
        gridRowImage = gridCellImage;
        bigSlotImage = assets.loadImage((short) 173);
        emptyIcon = assets.loadImage((short) 174);
        emptyTopImage = emptyIcon;
        emptyBottomImage = emptyIcon;
        equippedMarker = assets.loadImage((short) 175);
        imgCard = assets.loadImage((short) 176);
        fontImage = assets.loadImage((short) 177);
        headerImage = assets.loadImage((short) 178);
        namePlateImage = headerImage;
        menuButtonImage = buttonImage;
        panelImage = assets.loadImage((short) 179);
        hpBarImage = assets.loadImage((short) 180);
        mpBarImage = assets.loadImage((short) 181);
        iconStrip = assets.loadImage((short) 182);
        iconSize = iconStrip.getHeight();
        markImage = assets.loadImage((short) 183);
        tabImage0 = assets.loadImage((short) 184);
        tabImage1 = tabImage0;
        tabImage2 = tabImage0;
        tabImage3 = tabImage0;
        dividerImage = assets.loadImage((short) 185);
        panelSideImage = assets.loadImage((short) 158);
        smallDigitImage = assets.loadImage((short) 159);
        largeDigitImage = assets.loadImage((short) 150);
        largeDigitHeader = assets.loadImage((short) 151);
        padArrowPressedImage = assets.loadImage((short) 152);
        padArrowImage = assets.loadImage((short) 153);
        fireIcon = assets.loadImage((short) 154);
        fireGlow = assets.loadImage((short) 155);
        buttonSheet = assets.loadImage((short) 156);
        cancelIcon = assets.loadImage((short) 148);
        iconRing = assets.loadImage((short) 146);
        softKeyIcons = assets.loadImage((short) 144);
        frameImage = assets.loadImage((short) 142);
        rewardFrameImage = assets.loadImage((short) 139);
        sliderImage = assets.loadImage((short) 138);
        leftCapImage = assets.loadImage((short) 137);
        rightCapImage = assets.loadImage((short) 136);
        slotImage = gridCellImage;
    }

    /** The texts of the pages. */
    private void loadStrings() {
        StringTable strings = stringTable;
        leftCommandText = strings.get((short) 27);
        rightCommandText = strings.get((short) 28);
        leftCornerText = leftCommandText;
        rightCornerText = rightCommandText;
        leftSoftKeyText = leftCommandText;
        rightSoftKeyText = rightCommandText;
        goldLabel = "金钱".toCharArray();
        levelLabel = "等级".toCharArray();
        attackPrefix = "攻击:".toCharArray();
        defensePrefix = "防御:".toCharArray();
        speedPrefix = "速度:".toCharArray();
        dodgePrefix = "闪避:".toCharArray();
        hpLabel = "生命".toCharArray();
        mpLabel = "法力".toCharArray();
        expLabel = "经验".toCharArray();
        attackLabel = attackPrefix;
        defenseLabel = defensePrefix;
        speedLabel = speedPrefix;
        maxMpLabel = "法力上限:".toCharArray();
        successRateLabel = "强化成功率".toCharArray();
        upgradeHint = "选择强化石后按确定键强化".toCharArray();
        saveLabel = "保存进度".toCharArray();
        loadLabel = "读取进度".toCharArray();
        musicLabel = "音乐设置".toCharArray();
        helpLabel = "游戏帮助".toCharArray();
        mainMenuLabel = "回主菜单".toCharArray();
        priceLabel = "价格:".toCharArray();
        buyTitle = "购买".toCharArray();
        sellTitle = "出售".toCharArray();
        buyPrompt = "购买数量".toCharArray();
        sellPrompt = "出售数量".toCharArray();
        loadingChars = "读取中...".toCharArray();
        mainMissionLabel = "主线任务".toCharArray();
        sideMissionLabel = "支线任务".toCharArray();
        rewardLabel = "任务奖励".toCharArray();
        moneyLabel = "金钱:".toCharArray();
        expLabel = "经验".toCharArray();
        descriptionLabel = "任务描述".toCharArray();
        statusText = "进行中".toCharArray();
        doneStatusText = "已完成".toCharArray();
        newStatusText = "新任务".toCharArray();
        hiddenNameText = "？？？".toCharArray();
        specialStatusText = "已失败".toCharArray();
        dialogText0 = "强化可以提升飞剑和仙甲的属性".toCharArray();
        dialogText1 = "选择要强化的飞剑或仙甲，触摸确定键选中，然后选择强化石，再次触摸确定键即可强化。强化石越好，成功率越高".toCharArray();
        dialogText3 = "强化需要花费金钱".toCharArray();
        dialogText7 = "强化成功后，飞剑或仙甲的属性会提升".toCharArray();
        tutorialHintText0 = "选中仙甲后触摸确定键".toCharArray();
        tutorialHintText1 = "选择装备选项".toCharArray();
        tutorialHintText2 = "仙甲已装备".toCharArray();
        slotHintText = "装备栏从上到下依次是神器、飞剑、仙甲、法宝和道具".toCharArray();
        treasureText = "法宝已放入装备栏，装备后可使用法宝技能".toCharArray();
    }

    /** Sprites of the HUD beyond the ones initScene binds. */
    private void loadExtraSprites() {
        menuSprite = new Animation2();
        // the hero's own figure, standing, in the portrait frame of the status page
        animationBank.load((short) 1, menuSprite);
        menuSprite.sequence = 1;
        menuSprite.rewind();
        upgradeSprite = new Animation2();
        animationBank.load((short) 111, upgradeSprite);
        upgradeSprite.rewind();
        upgradeResultSprite = new Animation2();
        animationBank.load((short) 112, upgradeResultSprite);
        upgradeResultSprite.sequence = 0;
        upgradeResultSprite.rewind();
        skillTabGlow = new Animation2();
        animationBank.load((short) 113, skillTabGlow);
        skillTabGlow.rewind();
        heroMark = new Animation2();
        animationBank.load((short) 114, heroMark);
        heroMark.rewind();
        moreTextSprite = new Animation2();
        animationBank.load((short) 115, moreTextSprite);
        moreTextSprite.rewind();
        portraitSprite = new Animation2();
        targetMarker = new Animation2();
        animationBank.load((short) 116, targetMarker);
        targetMarker.rewind();
        potionBurst = new Animation2();
        animationBank.load((short) 117, potionBurst);
        potionBurst.rewind();
        mapEffect = new Animation2();
        animationBank.load((short) 118, mapEffect);
        mapEffect.rewind();
        // the footprints of drawFootprints, the trail of paintTrail and the path mark
        cursorSprite = new Animation2();
        animationBank.load((short) 122, cursorSprite);
        trailSprite = new Animation2();
        animationBank.load((short) 123, trailSprite);
        pathAnim = new Animation2();
        animationBank.load((short) 124, pathAnim);
        // digits of the bag counts, as on the upgrade page
        digitImage = amountDigitImage;
        // the weather particles of drawEffects
        dropSprite = new Animation2();
        animationBank.load((short) 120, dropSprite);
        risingSprite = new Animation2();
        animationBank.load((short) 121, risingSprite);
        glintImage = assets.loadImage((short) 140);
        particleImage = assets.loadImage((short) 141);
        menuPanel = new Animation2();
        animationBank.load((short) 119, menuPanel);
        menuPanel.rewind();
    }

    /** The gold of the hero under the shop pages. */
    private void paintStatusBar(Graphics g) {
        int y = Screen.height - 22;
        g.setColor(0xfcf7e1);
        textRenderer.drawChars(g, moneyLabel, panelX + 25, y);
        textRenderer.drawNumberAt(g, Game.hero.money, panelX + 60, y);
    }

    /** The header line of the status page: name and level of the hero. */
    private void drawStatusHeader(Graphics g) {
        drawHeader(g, 50);
    }

    /** Talisman lesson (神器教学), step 10 of the tutorial: shows the page and the talisman row. */
    private void startArtifactLesson() {
        menuVisible = true;
        menuState = 1;
        focusInPage = true;
        focusCol = 0;
        focusRow = 0;
        enterPage();
        showArtifactTutorial();
    }

    /** After the opening lesson the equipment page is shown with its rows explained. */
    private void startEquipTutorial() {
        menuVisible = true;
        menuState = 1;
        focusInPage = true;
        artifactLessonOn = true;
        artifactLessonStep = 0;
        pulseInset = 0;
        focusCol = 2;
        focusRow = 0;
        enterPage();
    }

    /** Step 4 of the talisman flow: rage is full, the skill key is taught. */
    private void showRageRestoredHint() {
        messageBox.callback = null;
        equipStep = 10;
        messageBox.showMessage("神力值恢复满后可以再次释放必杀技，触摸7键可以切换神器");
    }

    /**
     * Step 10 of the talisman flow: the talisman page shows the skill item, and step 5 tells of the
     * spirit water that it then gives.
     */
    private void showWeaponTeaching() {
        menuVisible = true;
        menuState = 3;
        focusInPage = true;
        category = 2;
        enterPage();
        category = 2;
        setupSkillColumns();
        messageBox.showMessage("神力值不足时会自动使用神水恢复");
    }

    public void paint(Graphics g) {
        if (busy && loadState == 3) {
            // The loading splash covers the screen while the loader thread works.
            return;
        }
        if (menuTitle != null) {
            drawBackButton(g);
            return;
        }
        if (introActive) {
            paintScrollingText(g);
            return;
        }
        if (scriptChars != null) {
            DrawUtil.fillBackground(g, 0);
            drawTypedText(g, scriptChars, 2, 0);
            return;
        }
        if (menuVisible) {
            if (menuState >= 7) {
                paintInventory(g);
            } else {
                drawCurrentPage(g);
            }
            if (messageBox.isActive()) {
                messageBox.draw(g);
            }
            if (Game.gameMenu != null && Game.gameMenu.isBusy()) {
                Game.gameMenu.paint(g);
            }
            return;
        }
        if (Game.map == null || Game.hero == null) {
            DrawUtil.fillBackground(g, 0);
            return;
        }
        applyShake(g);
        drawBackdrop(g, viewX, viewY);
        drawFootprints(g);
        Game.lowerLayer.draw(g, viewX, viewY);
        drawHeroMark(g);
        Game.actorLayer.draw(g, viewX, viewY);
        Game.upperLayer.draw(g, viewX, viewY);
        Game.map.drawEffects(g, viewX, viewY);
        paintTrail(g);
        paintBursts(g);
        paintEffect(g);
        paintPortrait(g);
        paintPlayerMarker(g);
        drawRouteMarkers(g);
        drawSlots(g);
        drawEffects(g);
        drawBorderGrid(g);
        paintOverlay(g);
        paintOrbit(g);
        drawOverlay(g);
        if (shakeActive) {
            // the shake moves only the world; the HUD is drawn in place
            g.translate(0, (shakeCounter & 1) == 0 ? -3 : 3);
        }
        paintArrows(g);
        drawMovieBars(g);
        if (!movieMode) {
            drawStatusBar(g);
            drawMenu(g);
            paintHpFlash(g);
            drawChatLine(g);
            // The touch pad shows on the map; the talk panel (drawPanel) hides it while it is up.
            if (!talkPanelShown) {
                dirty = true;
            }
            drawMenuIcons(g);
            drawSoftKeyIcons(g);
        }
        if (hasText) {
            // the line a script hands to the screen stays at the top until it is cleared
            g.setColor(0xffffff);
            textRenderer.drawCharsCentered(g, pendingText, Screen.width >> 1, 60);
        }
        drawBanner(g);
        drawBoardText(g);
        paintTransition(g);
        if (scriptImage != null) {
            g.drawImage(scriptImage, Screen.width >> 1, Screen.height >> 1, 3);
        }
        if (diceValue != 0) {
            drawDice(g);
        }
        if (talkPanelShown) {
            drawPanel(g);
        }
        if (messageBox.isActive()) {
            messageBox.draw(g);
        }
        if (Game.gameMenu != null && Game.gameMenu.isBusy()) {
            Game.gameMenu.paint(g);
        }
    }

    /**
     * The marks a script puts over sprites (setRoute) play once; after the last frame of all of
     * them the waiting script goes on.
     */
    private void drawRouteMarkers(Graphics g) {
        if (routeMarkers != null) {
            boolean done = true;
            for (int i = 0; i < routeMarkers.length; i++) {
                routeMarkers[i].drawIfVisible(g, viewX, viewY);
                routeMarkers[i].advanceTick();
                if (!routeMarkers[i].isLastFrame()) {
                    done = false;
                }
            }
            if (done) {
                routeMarkers = null;
                if (waitingScript != null) {
                    waitingScript.onCallback(0, 0, null);
                }
            }
        }
        if (heldItemShown) {
            // the item a script lets the hero hold up (setItemFlag)
            Game.getFrame(heldItemId).draw(g, Game.hero.posX - viewX - 8, Game.hero.posY - viewY - 72);
        }
    }

    /** The dice of a script: a few frames of random faces, then the result. */
    private void drawDice(Graphics g) {
        int face = diceValue;
        if (diceTicks < 20) {
            diceTicks++;
            face = Game.random(1, 8);
        }
        int x = Screen.width >> 1;
        int y = Screen.height >> 1;
        MessageBox.drawFrame(g, x - 20, y - 20, 40, 40);
        g.setColor(0x403744);
        textRenderer.drawNumber(g, face, x - 4, y - 8);
    }

    /**
     * A scene action of a sprite's action script, fired when its frame shows: 0 ends the screen
     * effects, 1 shakes the screen, 2 flashes white, 3 flashes red, 4 jolts the view along the
     * hero's facing (paintArrows).
     */
    public void handleSceneAction(int action) {
        switch (action) {
            case 0:
                shakeActive = false;
                shakeCounter = 0;
                overlayVisible = false;
                break;
            case 1:
                shakeActive = true;
                break;
            case 2:
                overlayColor = 0xffffff;
                overlayVisible = true;
                break;
            case 3:
                overlayColor = 0xff0000;
                overlayVisible = true;
                break;
            case 4:
                startArrows();
                break;
            default:
                break;
        }
    }

    /** A line for the chat ticker at the left of the map (drawChatLine). */
    public void addChatLine(char[] line) {
        chatLines[chatHead] = line;
        chatHead++;
        if (chatHead >= 100) {
            chatHead = 0;
        }
        chatCount++;
        textDirty = true;
    }

    /**
     * A floating number over a sprite: damage or a gain. The number goes into the first free of
     * the 20 slots, which are linked from numberHead, and expireSlots frees it again.
     */
    public void addFloatingNumber(BaseSprite sprite, int value, boolean large) {
        int slot = -1;
        for (int i = 0; i < 20; i++) {
            if (numberSprites[i] == null) {
                slot = i;
                break;
            }
        }
        if (slot < 0) {
            return;
        }
        if (value < 0) {
            value = -value;
        }
        int count = 0;
        int off = digitOffsets[slot];
        // digits from the right, at most five
        do {
            numberDigits[off + count] = (byte) (value % 10);
            value /= 10;
            count++;
        } while (value > 0 && count < 5);
        numberSprites[slot] = sprite;
        digitCounts[slot] = (byte) count;
        numberRise[slot] = 0;
        numberLarge[slot] = large;
        numberAge[slot] = 0;
        // linked in at the head of the list
        nextNumber[slot] = (byte) (numberCount == 0 ? -1 : numberHead);
        prevNumber[slot] = -1;
        if (numberCount != 0) {
            prevNumber[numberHead] = (byte) slot;
        }
        numberHead = slot;
        numberCount++;
    }

    /** Opens the gold shop of a script or the store with the given goods. */
    public void startShop(short[] items) {
        shopItems = items;
        menuState = 7;
        focusInPage = false;
        enterPage();
        // The store's shop (marked by cancelPending) and a script's shop open as the same menu page.
        menuVisible = true;
        confirmPending = true;
    }

    /** Keys of the shop that the store menu shows over its page. */
    public void shopKeyPressed(int key) {
        if (quantityDialog) {
            handleQuantityKey(key);
        } else if (key == -7 && !focusInPage) {
            shopVisible = false;
            cancelPending = false;
        } else {
            handleShopPageKey(key);
        }
    }

    public void paintShop(Graphics g) {
        paintInventory(g);
    }

    /** The hero's values changed: the hp and mp bars follow at once. */
    public void updateHealthBar() {
        Hero hero = Game.hero;
        if (hero.hp > hero.maxHp) {
            hero.hp = hero.maxHp;
        }
        if (hero.mp > hero.maxMp) {
            hero.mp = hero.maxMp;
        }
        hpFlashActive = false;
        fadeStep = 0;
    }

    /** The ultimate spirit stone fills the spirit of every treasure the hero holds. */
    public void fillTreasureSpirit() {
        for (int i = 0; i < treasureIds.length; i++) {
            Item item = Game.hero.getItem(treasureIds[i]);
            if (item != null) {
                item.durability = 500;
            }
        }
        Item main = Game.hero.getItem((short) MAX_SPIRIT_ID);
        if (main != null) {
            main.durability = 500;
        }
        Game.hero.recalcStats();
    }

    public void setTeachMode(boolean on) {
        teachMode = on;
        teachByScript = on;
        if (on) {
            messageBox.callback = this;
            messageBox.showMessage("升级后获得技能点，可以在技能页学习技能");
        } else {
            skillLessonOn = false;
            menuVisible = false;
            messageBox.callback = this;
        }
    }

    /** MessageBox ends the skill teach: the other lessons give up the screen. */
    public void endTutorial() {
        upgradeLessonOn = false;
        artifactLessonOn = false;
        swordGuideActive = false;
        rechargeGuideActive = false;
        tipMenuOpen = false;
    }

    /** The skills page starts over for the skill lesson. */
    public void restartSkillsPage() {
        category = 0;
        skillIndex = 0;
        detailsLoaded = true;
        confirmed = false;
        setupSkillColumns();
    }

    public void reclaimMessageBox() {
        keys.clear();
        messageBox.callback = this;
    }

    /** The camera follows the sprite named by a script, or the hero again. */
    public void setCaption(boolean follow, String name) {
        hasCaption = follow;
        captionText = name;
    }

    public void setPendingText(String text) {
        hasText = text != null;
        pendingText = text == null ? null : text.toCharArray();
    }

    public void showBanner(char[] text) {
        bannerText = text;
        redrawNeeded = true;
        resetDrag();
    }

    /** A script's tip: the title and the coloured text shown in the message box. */
    public void showTip() {
        int count = textSpans.length;
        int[] lengths = new int[count * 2 + 1];
        int[] colors = new int[count * 2 + 1];
        int pos = 0;
        int n = 0;
        for (int i = 0; i < count; i++) {
            int start = textSpans[i] & 0x7fff;
            int length = textSpans[i] >> 16;
            if (start > pos) {
                lengths[n] = start - pos;
                colors[n] = 0xffffff;
                n++;
            }
            lengths[n] = length;
            colors[n] = spanColors[i];
            n++;
            pos = start + length;
        }
        if (pos < tipText.length) {
            lengths[n] = tipText.length - pos;
            colors[n] = 0xffffff;
            n++;
        }
        int[] segmentLengths = new int[n];
        int[] segmentColors = new int[n];
        System.arraycopy(lengths, 0, segmentLengths, 0, n);
        System.arraycopy(colors, 0, segmentColors, 0, n);
        messageBox.callback = this;
        messageBox.offsetY = tipY;
        messageBox.showColoredText(tipText, segmentLengths, segmentColors);
    }

    /** The recharge lesson (补气石): the stone was gained for the first time. */
    public void startRechargeLesson() {
        rechargeGuideActive = true;
        rechargeLessonStep = 0;
        menuVisible = true;
        menuState = 1;
        focusInPage = true;
        enterPage();
        refreshSkillIndex();
        messageBox.callback = null;
        messageBox.showMessage("获得补气石，可以补充法宝的灵气");
    }

    /** The view glides to (x, y); the script waits for the callback of stepView. */
    public void startMove(ScriptPlayer script, int x, int y) {
        centerView(x, y);
        activeScript = script;
        targetX = centeredViewX;
        targetY = centeredViewY;
        distanceX = Math.abs(targetX - viewX);
        distanceY = Math.abs(targetY - viewY);
        moveFrames = 9;
        stepX = targetX >= viewX ? distanceX / 4 + 1 : -(distanceX / 4 + 1);
        stepY = targetY >= viewY ? distanceY / 4 + 1 : -(distanceY / 4 + 1);
        scrolling = true;
    }

    /** The talisman lesson (神器): the talisman was equipped by a script. */
    public void startTalismanTeach() {
        bossPending = true;
        menuVisible = true;
        menuState = 1;
        focusInPage = true;
        focusCol = 0;
        focusRow = 0;
        enterPage();
        messageBox.callback = null;
        equipStep = 11;
        messageBox.showMessage("获得神器，神器可以释放必杀技");
    }

    /** The flying sword lesson (飞剑): the sword itemId was equipped by a script. */
    public void startWeaponTeach(short itemId) {
        swordGuideActive = true;
        canInput = false;
        swordLessonStep = 0;
        menuVisible = true;
        menuState = 1;
        focusInPage = true;
        focusCol = 1;
        focusRow = 0;
        for (int i = 0; i < swordIds.length; i++) {
            if (swordIds[i] == itemId) {
                focusRow = i + 1;
            }
        }
        enterPage();
        messageBox.callback = null;
        messageBox.showMessage("飞剑已装备");
    }

    /** The upgrade lesson (强化): the first strengthening stone was gained. */
    public void triggerUpgradeLesson(short itemId) {
        upgradeLessonOn = true;
        upgradeLessonStep = 0;
        menuVisible = true;
        menuState = 2;
        focusInPage = true;
        enterPage();
        messageBox.callback = null;
        Frame stone = Game.getFrame(itemId);
        messageBox.showItemTip(true, stone, 1, 1);
    }

    public boolean isTalkPanelShown() {
        return talkPanelShown;
    }

    /** A footprint of the hero for drawFootprints, packed stage 0, x, y. */
    public void recordFootprint(int x, int y) {
        if (footprintCount >= 20) {
            return;
        }
        int slot = footprintHead + footprintCount;
        if (slot >= 20) {
            slot -= 20;
        }
        footprints[slot] = (x & 0x3fff) << 14 | y & 0x3fff;
        footprintCount++;
    }

    /** A new map is about to load: the effects of the old one go. */
    public void prepareMapLoad() {
        footprintHead = 0;
        footprintCount = 0;
        footprints = new int[20];
        routeMarkers = null;
        fxBursts = null;
        effectAnim = null;
        hasCaption = false;
        scrolling = false;
        mapClipX = 0;
    }

    /** The hero has died: the epitaph fills the screen until the right soft key. */
    public void showMessage(String text) {
        // the hero fell in the flying-sword shooter: it closes, so the epitaph shows and takes keys
        if (miniGameOpen) {
            GameCanvas.popScreen();
            miniGameOpen = false;
        }
        menuTitle = text.toCharArray();
        epitaphShown = true;
    }

    /** state 0 ends a scene view: the hero is followed again and the HUD returns. */
    public void changeView(int state) {
        if (state == 0) {
            hasCaption = false;
            movieMode = false;
            movieBarHeight = 0;
            followHero();
        }
    }

    public void endFastForward() {
        fastForward = false;
        skillActive = false;
    }

    /** An animation of a script over the map; once plays it once, paused loops it with notice. */
    public void enterScene(Animation2 anim, boolean once, boolean paused) {
        effectAnim = anim;
        effectOnce = once;
        active = paused;
    }

    /** The camera jumps to the hero. */
    public void followHero() {
        Hero hero = Game.hero;
        centerView(hero.posX, hero.posY);
        syncCamera();
    }

    /** Full rage: the 9 key icon blinks. */
    public void onRageFull() {
        rageIconBlinking = true;
        rageIconSprite.rewind();
    }

    /** A map scene begins: the camera is on the hero. */
    public void onSceneEnter() {
        followHero();
    }

    /** The scene ends: held keys are let go. */
    public void onSceneLeave() {
        keys.clear();
    }

    /** The special (gold) store of a script. */
    public void openSpecialMenu() {
        if (Game.gameMenu != null) {
            Game.gameMenu.enterMenu();
        }
    }

    /** Game.map.mapId was changed by a script: the map is loaded anew and the hero placed. */
    public void reloadMap() {
        String name = String.valueOf(Game.map.mapId);
        Game.map.dispose();
        Game.map = new TileMap(name);
        followHero();
    }

    /** Called by GameScreen before a new game: the state of an earlier game goes. */
    public void resetFlags() {
        upgradeLessonDone = false;
        faBaoLessonDone = false;
        rechargeLessonDone = false;
        artifactLessonDone = false;
        equipLessonDone = false;
        treasureTutorialActive = false;
        bagLessonDone = false;
        treasureLessonDone = false;
        Game.flags.clear();
    }

    public void resetView() {
        viewX = 0;
        viewY = 0;
        hasCaption = false;
        scrolling = false;
    }

    public void setColorOverlay(boolean visible, int color) {
        overlayVisible = visible;
        overlayColor = color;
    }

    /** Shows (true) or hides the item itemId held up over the hero. */
    public void setItemFlag(short itemId, boolean shown) {
        heldItemId = itemId;
        heldItemShown = shown;
    }

    public void setMonsterState(String name, byte state) {
        BaseSprite sprite = world.findNpc(name);
        if (sprite != null) {
            sprite.state = state;
            sprite.refresh();
        }
    }

    /** The camera glides to the object objectId; the script waits. */
    public void setMoveTarget(ScriptPlayer script, short objectId) {
        BaseSprite sprite = objectId >= 0 && objectId < world.npcs.length ? world.npcs[objectId] : null;
        if (sprite == null) {
            script.onCallback(0, 0, null);
            return;
        }
        startMove(script, sprite.posX, sprite.posY);
    }

    public void setPanelImage(Image image) {
        scriptImage = image;
    }

    public void setRoute(Animation2[] markers, ScriptPlayer script) {
        routeMarkers = markers;
        waitingScript = script;
    }

    /** A script switches the HUD buttons off (true) or on again. */
    public void setSwitchState(boolean locked) {
        inputLocked = locked;
    }

    /**
     * Weather over the map (drawEffects): the given mode with param particles, or for mode 3 a
     * translucent colour param (ARGB) over the whole map. on false takes it away.
     */
    public void setWeather(boolean on, byte mode, int param) {
        if (!on) {
            currentMode = -1;
            fxPoints = null;
            return;
        }
        currentMode = mode;
        if (mode == 3) {
            int size = (Screen.width >> 1) * (Screen.height >> 1);
            fxPoints = new int[size];
            for (int i = 0; i < size; i++) {
                fxPoints[i] = param;
            }
            return;
        }
        // Each particle packs its place as x << 16 | y, its step as dx << 16 | dy and its mode
        // and frame counter in effectPos, as moveParticle reads them.
        effectSlots = new int[param];
        effectColors = new int[param];
        effectPos = new int[param];
        for (int i = 0; i < param; i++) {
            int x = Game.random(0, Screen.width);
            int y = Game.random(0, Screen.height);
            int dx = mode == 8 ? Game.random(1, 3) : 0;
            int dy = mode == 8 ? 0 : Game.random(2, 6);
            effectSlots[i] = x << 16 | y;
            effectColors[i] = dx << 16 | dy;
            effectPos[i] = mode << 16 | Game.random(0, 31);
        }
    }
    public void showDice(int value) {
        diceValue = value;
        diceTicks = 0;
    }

    /** The talisman projectile has hit: the rage bar is shown. */
    public void showUltimateHint() {
        messageBox.callback = null;
        messageBox.showMessage("必杀技会消耗全部神力值，神力值在战斗中会逐渐恢复");
    }

    /** Paged text of a script over a black screen; confirm pages on, the script waits. */
    public void startText(char[] text, int color, int y) {
        scriptChars = text;
        scriptPos = 0;
        scriptLen = 0;
        scriptDone = false;
        scriptAlpha = 0;
        scriptTextColor = color == 0 ? 0xffffff : color;
    }

    /** The mission list changed: the menu page shows it anew when it is open. */
    public void updateQuests() {
        if (menuState == 4) {
            enterPage();
        }
        questMapId = MissionManager.getInstance().findMainMapId();
    }

    /**
     * The detail view has two levels. -7 backs out one level at a time, and -6 opens the second
     * level only when canConfirm is set. Outside the detail view, at most one of the left menu
     * (inLeftList) and the bottom list (inBottomList) is entered. Only the confirm block
     * sets them, and it does so only when neither is set.
     */
    private final void handleMissionsPageKey(int key) {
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
                    if (!inBottomList && !inLeftList) {
                        focusInPage = false;
                        return;
                    }
                    if (!inBottomList && !inLeftList) {
                        return;
                    }
                    inBottomList = false;
                    inLeftList = false;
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
                    if (!inLeftList && !inBottomList) {
                        listSide++;
                        if (listSide > 1) {
                            listSide = 1;
                        }
                        return;
                    }
                    if (inLeftList) {
                        if (leftSelected < leftMenu.length - 1) {
                            leftSelected++;
                            // Both lists show four rows, and the top index scrolls once the focus
                            // passes the last visible row. With leftFirst at 0, moving to node
                            // 4 sets it to 1, so nodes 1 to 4 are shown.
                            if (leftFirst + 4 - 1 < leftSelected) {
                                leftFirst++;
                                return;
                            }
                        }
                        return;
                    }
                    if (inBottomList && bottomItems != null) {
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
                    if (!inLeftList && !inBottomList) {
                        listSide--;
                        if (listSide < 0) {
                            focusInPage = false;
                            listSide = 0;
                        }
                        return;
                    }
                    if (inLeftList && leftSelected > 0) {
                        leftSelected--;
                        if (leftSelected < leftFirst) {
                            leftFirst = leftSelected;
                        }
                        return;
                    }
                    if (inBottomList && bottomItems != null && bottomSelected > 0) {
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
            if (!inLeftList && !inBottomList) {
                if (listSide == 0) {
                    inLeftList = true;
                }
                if (listSide == 1 && bottomItems != null) {
                    inBottomList = true;
                }
            } else if (inLeftList) {
                currentMenuItem = leftMenu[leftSelected];
                if (currentMenuItem.started || currentMenuItem.done) {
                    detailMode = true;
                }
            } else if (inBottomList) {
                currentMenuItem = bottomItems[bottomSelected];
                if (currentMenuItem.started || currentMenuItem.done) {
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
    private void drawMovieBars(Graphics g) {
        if (movieMode) {
            if (movieBarHeight > 0) {
                g.setColor(0);
                g.fillRect(0, 0, Screen.width, movieBarHeight);
                g.fillRect(0, Screen.height - movieBarHeight, Screen.width, movieBarHeight);
            }
            if (movieState == 0) {
                if (movieBarHeight < 42) {
                    movieBarHeight += 2;
                }
                if (movieBarHeight >= 42) {
                    movieBarHeight = 42;
                    movieState = 1;
                    System.out.println("MovieMode opened");
                    waitingScript.onCallback(0, 0, null);
                }
            } else if (movieState == 2) {
                movieBarHeight -= 2;
                if (movieBarHeight <= 0) {
                    movieBarHeight = 0;
                    movieMode = false;
                    System.out.println("MovieMode closed");
                    waitingScript.onCallback(0, 0, null);
                }
            }
        }
    }

    /**
     * Scripted dialog steps, advanced by the confirm keys -5 and 53. Stages 2 and 5 pass keys on
     * to handleUpgradeKey so the player acts in the real panel. They advance only once upgradeItem
     * or upgradeStone is set.
     */
    private final void handleUpgradeLessonKey(int key) {
        switch (upgradeLessonStep) {
            case 0: {
                if (key == -5 || key == 53) {
                    messageBox.close();
                    messageBox.showPlainMessage(dialogText0);
                    upgradeLessonStep = 1;
                }
                break;
            }
            case 1: {
                if (key == -5 || key == 53) {
                    messageBox.close();
                    upgradeLessonStep = 2;
                }
                break;
            }
            case 2: {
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
                if ((key == -5 || key == 53 || key == -6) && upgradeItem != null) {
                    // Each size is a run of consecutive characters of dialogText1, drawn in the
                    // colour at the same index, alternating white and red. The sizes must add up
                    // to the text length.
                    int[] segmentSizes = new int[]{11, 4, 5, 4, 3, 4, 27, 6, 7, 7, 9, 7};
                    int[] colors = new int[]{0xFFFFFF, 0xFF0000, 0xFFFFFF, 0xFF0000, 0xFFFFFF, 0xFF0000, 0xFFFFFF, 0xFF0000, 0xFFFFFF, 0xFF0000, 0xFFFFFF, 0xFF0000};
                    messageBox.showColoredText(dialogText1, segmentSizes, colors);
                    upgradeLessonStep = 3;
                }
                break;
            }
            case 3: {
                if (key == -5 || key == 53) {
                    messageBox.showPlainMessage(dialogText3);
                    upgradeLessonStep = 4;
                }
                break;
            }
            case 4: {
                if (key == -5 || key == 53) {
                    messageBox.close();
                    upgradeLessonStep = 5;
                }
                break;
            }
            case 5: {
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
                if ((key == -5 || key == 53) && upgradeStone != null) {
                    upgradeLessonStep = 6;
                }
                break;
            }
            case 7: {
                messageBox.close();
                int[] segmentSizes = new int[]{17, 6, 8};
                int[] colors = new int[]{0xFFFFFF, 0xFF0000, 0xFFFFFF};
                messageBox.showColoredText(dialogText7, segmentSizes, colors);
                upgradeLessonStep = 8;
                break;
            }
            // This ends the dialog. It sets upgradeLessonDone, stops the dialog drawing and sets the
            // message box callback back to this screen.
            case 8: {
                if (key == -5 || key == 53) {
                    messageBox.close();
                    upgradeLessonDone = true;
                    upgradeLessonOn = false;
                    messageBox.callback = this;
                }
                break;
            }
        }
    }

    /**
     * The banner rises out of a 2 px rule placed 60 px above the screen centre. It slides up for
     * 21 frames, holds for 10 and then slides back down; closing also clears redrawNeeded.
     * bannerHold is never reset here, so showing the banner again needs bannerHold, bannerSlide
     * and bannerPhase reset.
     */
    private final void drawBanner(Graphics g) {
        if (bannerVisible) {
            int bannerTop = (Screen.height >> 1) - 60;
            g.setColor(0xffffff);
            int textWidth = textRenderer.measureText(bannerText);
            int boxWidth = textWidth + 4;
            int boxX = Screen.width - boxWidth >> 1;
            g.drawLine(boxX, bannerTop, boxX + boxWidth, bannerTop);
            g.drawLine(boxX, bannerTop + 1, boxWidth + boxX, bannerTop + 1);
            int textX = Screen.width - textWidth >> 1;
            g.setClip(textX, bannerTop - bannerSlide, textWidth, bannerSlide);
            textRenderer.drawCharsOutlined(g, bannerText, textX, bannerTop - bannerSlide, 0xffffff, 0);
            g.setClip(0, 0, Screen.width, Screen.height);
            switch (bannerPhase) {
                case 0: {
                    bannerSlide++;
                    if (bannerSlide >= 21) {
                        bannerSlide = 21;
                        bannerPhase = 1;
                    }
                    break;
                }
                case 1: {
                    bannerHold++;
                    if (bannerHold >= 10) {
                        bannerPhase = 2;
                    }
                    break;
                }
                case 2: {
                    bannerSlide--;
                    if (bannerSlide <= 0) {
                        bannerVisible = false;
                        redrawNeeded = false;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Only confirm keys advance. The step order is 0, 11, 12, 13, 14, 15, 16, 17, 1, 2, 3, 4, then
     * 5. No case handles 5, so the tutorial stays finished there.
     */
    private final void handleArtifactLessonKey(int key) {
        if (key == -5 || key == 53) {
            switch (artifactLessonStep) {
                case 0: {
                    showColoredMessage("第一栏是存放神器的位置");
                    artifactLessonStep = 11;
                    break;
                }
                case 1: {
                    messageBox.close();
                    messageBox.showPlainMessage(tutorialHintText0);
                    artifactLessonStep = 2;
                    break;
                }
                case 2: {
                    messageBox.close();
                    showItemTip(selectedItem);
                    messageBox.showPlainMessage(tutorialHintText1);
                    artifactLessonStep = 3;
                    break;
                }
                case 3: {
                    messageBox.close();
                    runTipAction();
                    messageBox.showPlainMessage(tutorialHintText2);
                    artifactLessonStep = 4;
                    break;
                }
                case 4: {
                    messageBox.close();
                    artifactLessonOn = false;
                    artifactLessonDone = true;
                    artifactLessonStep = 5;
                    messageBox.callback = this;
                    break;
                }
                case 11: {
                    showColoredMessage("第二栏是存放飞剑的位置");
                    artifactLessonStep = 12;
                    break;
                }
                case 12: {
                    showColoredMessage("第三栏是存放仙甲的位置");
                    artifactLessonStep = 13;
                    break;
                }
                case 13: {
                    showColoredMessage("第四栏是存放法宝的位置");
                    artifactLessonStep = 14;
                    break;
                }
                case 14: {
                    messageBox.close();
                    // The sizes cover the text's 12 characters: 7 white, then 2 red, then 3 white.
                    int[] segmentSizes = new int[]{7, 2, 3};
                    int[] colors = new int[]{0xFFFFFF, 0xFF0000, 0xFFFFFF};
                    messageBox.showColoredText("最后一栏是存放道具的位置".toCharArray(), segmentSizes, colors);
                    artifactLessonStep = 15;
                    break;
                }
                case 15: {
                    messageBox.close();
                    messageBox.showMessage("仙甲需装备才能使用");
                    artifactLessonStep = 16;
                    break;
                }
                case 16: {
                    messageBox.close();
                    // This addItem and the removeItem with the same id 16 in step 17 bracket
                    // the text shown in this step.
                    Game.hero.addItem((short) 16);
                    loadItemInfo(2, 0);
                    // The sizes 35 and 5 add up to the text's 40 characters, so only the last five
                    // are red. The offsetY of -20 raises the box for this longer text, and step 17
                    // sets it back to 0.
                    int[] segmentSizes = new int[]{35, 5};
                    messageBox.offsetY = -20;
                    int[] colors = new int[]{0xFFFFFF, 0xFF0000};
                    messageBox.showColoredText("仙甲共有六件，可以通过任务和开启宝箱获得，凑齐六件仙甲可获得上古神甲-太古玄冥甲".toCharArray(), segmentSizes, colors);
                    artifactLessonStep = 17;
                    break;
                }
                case 17: {
                    messageBox.close();
                    messageBox.offsetY = 0;
                    Game.hero.removeItem((short) 16);
                    refreshItemInfo();
                    int[] segmentSizes = new int[]{9, 3, 3, 2, 28, 3, 10};
                    int[] colors = new int[]{0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF};
                    messageBox.showColoredText(slotHintText, segmentSizes, colors);
                    artifactLessonStep = 1;
                    break;
                }
            }
            // The step is stored after every confirm, so the tutorial resumes at the step it
            // reached.
            GameCanvas.frameTimes[5] = artifactLessonStep;
        }
    }

    /**
     * Layout from the top:
     */
    private final void drawInventory(Graphics g) {
        int baseX = panelX + 15;
        int bigSlotH = bigSlotImage.getHeight();
        int bigSlotW = bigSlotImage.getWidth();
        int gridW = gridCellImage.getWidth();
        int gridH = gridCellImage.getHeight();
        // This is the height difference, which lines the shorter grid cells up with the large
        // slot.
        int gap = bigSlotH - gridH;
        Hero hero = Game.hero;
        Item[] equipment = hero.equipment;
        Item setSword = hero.getItem((short) 9);
        Item equippedSword = equipment[0];
        int selX = 0;
        int selY = 0;
        g.drawImage(bigSlotImage, baseX, 50, 0);
        if (focusInPage && !onBottomRow && !onSecondRow && upgradeItemIndex == 0) {
            g.drawImage(selectImage, baseX, 50, 0);
            selX = baseX + 15;
            selY = 65;
        } else if (highlightIndex == 0 && !itemListOpen) {
            g.setColor(15971594);
            g.drawRect(baseX - 1, 49, bigSlotImage.getWidth() + 1, bigSlotImage.getHeight() + 1);
        }
        if (setSword != null) {
            setSword.template.draw(g, baseX + 5, 56);
            // This compares references, so the marker shows only for the exact object held in
            // equipment[0]. The second row compares against equipment[1].
            if (setSword == equippedSword) {
                g.drawImage(equippedMarker, baseX + 3, 53, 0);
            }
        } else {
            g.drawImage(emptyTopImage, baseX + 8, 48, 0);
        }
        int slotX = baseX + (bigSlotW + 6);
        int slotY = 50 + gap;
        for (int slot = 0; slot < 8; slot++) {
            g.drawImage(gridCellImage, slotX, slotY, 0);
            Item sword = hero.getItem(swordIds[slot]);
            if (focusInPage && !onBottomRow && !onSecondRow && upgradeItemIndex == slot + 1) {
                g.drawImage(selectImage, slotX - 3, slotY - 4, 0);
                selX = slotX + 15;
                selY = slotY + 15;
            } else {
                int slotNo = slot + 1;
                if (slotNo == highlightIndex && !itemListOpen) {
                    g.setColor(15971594);
                    g.drawRect(slotX - 1, slotY - 1, gridCellImage.getWidth() + 1, gridCellImage.getHeight() + 1);
                }
            }
            if (sword != null) {
                sword.template.draw(g, slotX + 3, slotY + 3);
                if (sword == equippedSword) {
                    g.drawImage(equippedMarker, slotX, slotY, 0);
                }
            }
            slotX += gridW + 3;
        }
        int rowY = gridH + 4 + slotY;
        g.drawImage(bigSlotImage, baseX, rowY, 0);
        Item setArmor = hero.getItem((short) 16);
        Item equippedArmor = equipment[1];
        if (focusInPage && !onBottomRow && onSecondRow && upgradeItemIndex == 0) {
            g.drawImage(selectImage, baseX, rowY, 0);
            selX = baseX + 15;
            selY = rowY + 15;
        } else if (highlightIndex == 0 && itemListOpen) {
            g.setColor(15971594);
            g.drawRect(baseX - 1, rowY - 1, bigSlotImage.getWidth() + 1, bigSlotImage.getHeight() + 1);
        }
        if (setArmor != null) {
            setArmor.template.draw(g, baseX + 5, rowY + 6);
            if (setArmor == equippedArmor) {
                g.drawImage(equippedMarker, baseX + 3, rowY + 3, 0);
            }
        } else {
            g.drawImage(emptyBottomImage, baseX + 2, rowY + 1, 0);
        }
        int rowX = bigSlotW + 6 + baseX;
        int rowTop = rowY + gap;
        for (int col = 0; col < 6; col++) {
            g.drawImage(gridRowImage, rowX, rowTop, 0);
            Item armor = hero.getItem(armorIds[col]);
            if (focusInPage && !onBottomRow && onSecondRow && upgradeItemIndex == col + 1) {
                g.drawImage(selectImage, rowX - 3, rowTop - 4, 0);
                selX = rowX + 15;
                selY = rowTop + 15;
            } else if (highlightIndex == col + 1 && itemListOpen) {
                g.setColor(15971594);
                g.drawRect(rowX - 1, rowTop - 1, gridCellImage.getWidth() + 1, gridCellImage.getHeight() + 1);
            }
            if (armor != null) {
                armor.template.draw(g, rowX + 3, rowTop + 3);
                if (armor == equippedArmor) {
                    g.drawImage(equippedMarker, rowX, rowTop, 0);
                }
            }
            rowX += gridW + 3;
        }
        g.setColor(3817031);
        g.drawLine(0, 114, Screen.width, 114);
        int stoneX = panelX + 15;
        int stoneCount = stoneIds.length;
        int i = 0;
        // idx and i advance together, and idx indexes stoneIds.
        for (int idx = 0; i < stoneCount; idx++) {
            g.drawImage(slotFrameImage, stoneX, 120, 0);
            if (focusInPage && onBottomRow && stoneSlot == idx) {
                g.drawImage(selectImage, stoneX - 3, 117, 0);
                selY = 135;
                selX = stoneX + 15;
            }
            Item stone = hero.getItem(stoneIds[idx]);
            Game.getFrame(stoneIds[idx]).draw(g, stoneX + 4, 123);
            if (stone != null) {
                drawNumberIcon(g, stone.amount, amountDigitImage, 5, imgCard.getWidth() + stoneX - 3, imgCard.getHeight() + 120 - 2);
            } else {
                g.drawImage(emptyIcon, stoneX + 4, 123, 0);
            }
            i++;
            stoneX += 42;
        }
        upgradeResultSprite.posX = baseX + 300;
        upgradeResultSprite.posY = 100;
        upgradeResultSprite.drawIfVisible(g, 0, 0);
        if (upgradeStone != null) {
            g.setColor(0xfcf7e1);
            int labelX = panelX + 220;
            int nameX = panelX + 300;
            textRenderer.drawChars(g, upgradeStone.template.name, labelX, 125);
            if (upgradeItem != null) {
                textRenderer.drawChars(g, successRateText, nameX, 125);
            }
        }
        drawGoldBar(g, panelX + 15, 160, 280, 126);
        if (upgradeItem != null) {
            g.setColor(0x9e5ed6);
            int titleX = panelX + 25;
            textRenderer.drawChars(g, upgradeItem.template.name, titleX, 173);
            g.setColor(0x38e301);
            textRenderer.drawChars(g, successRateLabel, titleX, 197);
            g.setColor(0xfcf7e1);
            textRenderer.drawGlyph(g, 'L', panelX + 98, 173);
            textRenderer.drawGlyph(g, 'v', panelX + 106, 173);
            textRenderer.drawGlyph(g, '.', panelX + 114, 173);
            textRenderer.drawNumberAt(g, upgradeItem.level, panelX + 122, 173);
            int leftX = panelX + 25;
            int rightX = panelX + 170;
            textRenderer.drawChars(g, attackPrefix, leftX, 212);
            textRenderer.drawNumberAt(g, upgradeItem.attackBonus, leftX + 48, 212);
            textRenderer.drawChars(g, defensePrefix, rightX, 212);
            textRenderer.drawNumberAt(g, upgradeItem.defenseBonus, rightX + 48, 212);
            textRenderer.drawChars(g, speedPrefix, leftX, 227);
            textRenderer.drawNumberAt(g, upgradeItem.critBonus, leftX + 48, 227);
            textRenderer.drawChars(g, dodgePrefix, rightX, 227);
            textRenderer.drawNumberAt(g, upgradeItem.dodgeBonus, rightX + 48, 227);
            g.setColor(0xe57602);
            textRenderer.drawChars(g, mainStatText, rightX, 173);
            if (upgradable && upgradeStone != null) {
                upgradeSprite.posX = panelX + 135;
                upgradeSprite.posY = 181;
                upgradeSprite.drawIfVisible(g, 0, 0);
                int curX = panelX + 145;
                int colA = panelX + 245;
                int colB = panelX + 95;
                int colC = panelX + 245;
                int curY = 173;
                // Only 0, 2, 4 and 6 pick a colour. Any other value keeps the colour left from an
                // earlier frame.
                switch (glowStep) {
                    case 0:
                        glowColor = 0xff204a;
                        break;
                    case 2:
                        glowColor = 0xfcff20;
                        break;
                    case 4:
                        glowColor = 0xff00;
                        break;
                    case 6:
                        glowColor = 0xfcff20;
                        break;
                }
                g.setColor(glowColor);
                int textLen = upgradeGains.length;
                int spaceCount = 0;
                // each space moves to the next stat column; a following non-space gets the progress marker
                for (int ci = 0; ci < textLen; ci++) {
                    char ch = upgradeGains[ci];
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
                                ? upgradeGains[ci + 1] != ' ' : false;
                        switch (spaceCount) {
                            case 1: {
                                curX = colA;
                                break;
                            }
                            case 2: {
                                curY = 212;
                                curX = colB;
                                break;
                            }
                            case 3: {
                                curY = 212;
                                curX = colC;
                                break;
                            }
                            case 4: {
                                curY = 227;
                                curX = colB;
                                break;
                            }
                            case 5: {
                                curY = 227;
                                curX = colC;
                                break;
                            }
                        }
                        if (hasNewLine) {
                            upgradeSprite.posX = curX - 10;
                            upgradeSprite.posY = curY + 10;
                            upgradeSprite.drawIfVisible(g, 0, 0);
                            g.setColor(glowColor);
                        }
                    } else {
                        textRenderer.drawGlyph(g, ch, curX, curY);
                        curX += 6;
                    }
                }
                g.setColor(0x38e301);
                textRenderer.drawChars(g, upgradeHint, leftX, 261);
            }
        }
        if (focusInPage) {
            g.drawImage(menuCursorImage, selX, selY, 0);
        }
        if (upgradeLessonOn) {
            drawCornerImages(g, leftCornerText, null);
        } else {
            drawCornerImages(g, leftCornerText, rightCornerText);
        }
        // Menu icons are drawn once on the first frame, and again on every frame while a dialog is
        // shown.
        if (!dirty) {
            dirty = true;
            drawMenuIcons(g);
        }
        if (upgradeLessonOn) {
            switch (upgradeLessonStep) {
            case 3:
            case 4:
                g.setColor(0xff0000);
                // In stages 3 and 4, two regions get a pulsing red double frame. pulseInset cycles
                // from 0 to 3 and insets each side by that amount. With pulseInset at 2, the first
                // box sits at y 116 and is 28 high, and the second sits at y 157 and is 133 high.
                int inset = pulseInset;
                int upperBoxY = pulseInset + 114;
                int upperBoxH = 32 - (pulseInset << 1);
                g.drawRect(inset, upperBoxY, Screen.width - (inset << 1) - 1, upperBoxH);
                g.drawRect(inset + 1, upperBoxY + 1, Screen.width - (inset << 1) - 3, upperBoxH - 2);
                int lowerBoxY = pulseInset + 225 - 70;
                int lowerBoxH = 137 - (pulseInset << 1);
                g.drawRect(inset, lowerBoxY, Screen.width - (inset << 1) - 1, lowerBoxH);
                g.drawRect(inset + 1, lowerBoxY + 1, Screen.width - (inset << 1) - 3, lowerBoxH - 2);
                pulseInset++;
                if (pulseInset > 3) {
                    pulseInset = 0;
                }
                break;
            }
            dirty = true;
            drawMenuIcons(g);
        }
    }

    private final void handleEquipPageKey(int key) {
        if (artifactLessonOn) {
            handleArtifactLessonKey(key);
        } else if (tipMenuOpen) {
            handleTipMenuKey(key);
        } else {
            switch (key) {
                case -7: {
                    focusInPage = false;
                    break;
                }
                case -6:
                case -5:
                case 53: {
                    showItemTip(selectedItem);
                    break;
                }
                case -4:
                case 54: {
                    // Down moves through rows up to rowLength() - 1. On the last row of column 4 it
                    // scrolls bagItems instead, stopping once bagScroll + bagPageRows equals the list
                    // length; for example, 12 entries stop at bagScroll 3.
                    int count = rowLength();
                    if (focusRow < count - 1) {
                        focusRow++;
                        refreshItemInfo();
                    } else if (focusCol == 4 && bagItems != null && bagItems.length > bagScroll + bagPageRows) {
                        bagScroll++;
                        refreshItemInfo();
                    }
                    break;
                }
                case -3:
                case 52: {
                    if (focusRow > 0) {
                        focusRow--;
                        refreshItemInfo();
                    } else if (focusCol == 4 && bagScroll > 0) {
                        bagScroll--;
                        refreshItemInfo();
                    }
                    break;
                }
                case -2:
                case 56: {
                    if (focusCol < 4) {
                        focusCol++;
                        clampFocusRow();
                        refreshItemInfo();
                    }
                    break;
                }
                case -1:
                case 50: {
                    // Left from column 0 leaves selection mode. Any other column change calls
                    // clampFocusRow.
                    if (focusCol == 0) {
                        focusInPage = false;
                        return;
                    }
                    focusCol--;
                    clampFocusRow();
                    refreshItemInfo();
                    break;
                }
            }
        }
    }
    /**
     * 游戏主界面：地图、状态栏、存档栏位及各页面的绘制与按键处理。
     */

    /**
     * 在裁剪区域内分四块绘制半透明遮罩。
     */
    private void drawBorderGrid(javax.microedition.lcdui.Graphics g) {
        if (alphaOverlay) {
            // The band starts frameBox.getHeight()+42 from the top and leaves the same margin at the
            // bottom, because + binds tighter than <<. A margin of 60 gives a height of
            // Screen.height-120.
            g.setClip(0, frameBox.getHeight() + 42, Screen.width,
                    Screen.height - (frameBox.getHeight() + 42 << 1));
            int halfScreenX = Screen.width >> 1;
            int halfScreenY = Screen.height >> 1;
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
            g.setClip(0, 0, Screen.width, Screen.height);
        }
    }

    /**
     * 处理页面切换按键。
     */
    private final void handleTabBarKey(int key) {
        switch (key) {
            case -7:
                menuVisible = false;
                break;
            case -6:
            case -5:
            case -2:
            // 50, 52, 53, 54 and 56 are the character codes of the digit keys '2', '4', '5', '6'
            // and '8'.
            case 53:
            case 56:
                focusPage();
                break;
            case -4:
            case 54:
                // menuState cycles 0..6 and wraps, so 6 goes to 0 and 0 goes back to 6. Pages 7
                // and 8 are reached only through handleShopPageKey.
                if ((++menuState) > 6)
                    menuState = 0;
                enterPage();
                break;
            case -3:
            case 52:
                if ((--menuState) < 0)
                    menuState = 6;
                enterPage();
                break;
            default:
                break;
        }
    }

    /**
     * 绘制地图节点及其连线、当前位置标记与底部图例。
     */
    private final void drawBoard(javax.microedition.lcdui.Graphics g) {
        g.setClip(0, 50, Screen.width, Screen.height - 50 - 65);
        int bgColor = 6900314;
        g.setColor(bgColor);
        int cellCount = linkStart.length;
        for (int i = 0; i < cellCount; i++) {
            // linkStart and linkEnd hold node indices into nodeX and nodeY, and the map is drawn
            // 50 pixels down.
            short fromNode = linkStart[i];
            short toNode = linkEnd[i];
            int x1 = nodeX[fromNode] - scrollX;
            int y1 = nodeY[fromNode] - scrollY + 50;
            int x2 = nodeX[toNode] - scrollX;
            int y2 = nodeY[toNode] - scrollY + 50;
            switch (linkType[i]) {
                case 0:
                    g.drawLine(x1, y1, x2, y2);
                    break;
                // Type 1 puts its horizontal leg on the row of the upper endpoint; type 2 puts it
                // on the lower endpoint's row. Any other type draws no link.
                case 1:
                    if (y1 < y2) {
                        g.drawLine(x1, y1, x2, y1);
                        g.drawLine(x2, y1, x2, y2);
                    } else {
                        g.drawLine(x1, y1, x1, y2);
                        g.drawLine(x1, y2, x2, y2);
                    }
                    break;
                case 2:
                    if (y1 < y2) {
                        g.drawLine(x1, y1, x1, y2);
                        g.drawLine(x1, y2, x2, y2);
                    } else {
                        g.drawLine(x1, y1, x2, y1);
                        g.drawLine(x2, y1, x2, y2);
                    }
                    break;
            }
        }
        int cellW = cellWidth;
        int cellH = cellHeight;
        int halfCellW = cellW >> 1;
        int halfCellH = cellH >> 1;
        int currentMapId = Game.map.mapId;
        int nodeCount = nodeIds.length;
        for (int k = 0; k < nodeCount; k++) {
            short nodeId = nodeIds[k];
            int left = nodeX[k] - halfCellW;
            int top = nodeY[k] - halfCellH;
            int drawX = left - scrollX;
            int drawY = top - scrollY;
            // The off-screen test uses drawY before the 50 pixel shift is added.
            if (drawX + cellW < 0 || drawY + cellH < 0 || drawX > Screen.width
                    || drawY > Screen.height) {
                continue;
            }
            javax.microedition.lcdui.Image mark = null;
            if (nodeId == currentMapId) {
                mark = hereIcon;
                g.setColor(16771441);
            } else {
                g.setColor(3090741);
            }
            int cellY = drawY + 50;
            g.fillRect(drawX, cellY, cellW, cellH);
            g.setColor(6900314);
            g.drawRect(drawX, cellY, cellW, cellH);
            g.setColor(14428435);
            char[] name = nodeNames[k];
            int nameLen = name.length;
            // Names shorter than 3 chars are centred on one line. Longer ones split after the
            // third char into two centred lines; a 5 char name gives 3 then 2.
            if (nameLen < 3) {
                int nameW = textRenderer.measureText(name);
                textRenderer.drawChars(g, nodeNames[k],
                        drawX + (cellW - nameW >> 1), cellY + 14);
            } else {
                int nameW = textRenderer.measureRange(name, 0, 3);
                textRenderer.drawCharsAt(g, name, 0, 3, drawX + (cellW - nameW >> 1),
                        cellY + 2);
                int secondLineWidth = textRenderer.measureRange(name, 3, nameLen - 3);
                textRenderer.drawCharsAt(g, name, 3, nameLen - 3, drawX
                        + (cellW - secondLineWidth >> 1), cellY + 16);
            }
            // The node whose id matches the current map gets hereIcon. If it is also questMapId,
            // both icons are drawn side by side at +10 and +30; a single icon is centred at +20.
            if (mark != null && nodeId == questMapId) {
                g.drawImage(questIcon, drawX + 30, cellY + 23, 0);
                g.drawImage(mark, drawX + 10, cellY + 23, 0);
            } else if (mark != null) {
                g.drawImage(mark, drawX + 20, cellY + 23, 0);
            } else if (nodeId == questMapId) {
                g.drawImage(questIcon, drawX + 20, cellY + 23, 0);
            }
        }
        g.setClip(0, 0, Screen.width, Screen.height);
        g.setColor(15850876);
        // The legend uses fixed coordinates around y 292, not Screen.height.
        g.drawLine(0, 292, Screen.width, 292);
        g.setColor(16689227);
        g.drawImage(hereIcon, 5, 293, 0);
        textRenderer.drawChars(g, hereLabel, 25, 295);
        g.drawImage(questIcon, 108, 293, 0);
        textRenderer.drawChars(g, questLabel, 125, 295);
        drawOverlays(g, !focusInPage, true);
    }

    /**
     * 根据当前模式分派按键事件。
     */
    private final void handleSystemPageKey(int key) {
        switch (drawMode) {
            case 0:
                handleSystemListKey(key);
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
                handleHelpKey(key);
                break;
            default:
                break;
        }
    }

    /**
     * 绘制角色动画并推进帧。
     */
    private final void drawHeroAnimation(javax.microedition.lcdui.Graphics g) {
        Hero hero = Game.hero;
        Frames frames = hero.frames;
        frames.draw(g, 1, heroFrame, panelX + 65, 250, hero);
        int animCount = frames.getFrameCount(1);
        int currentDelay = frames.getFrameDuration(1, heroFrame);
        heroFrameTick++;
        // Each frame stays for its own duration in calls; a duration of 3 shows it for three
        // calls, and a duration of 1 or less advances every call. Past the last frame it wraps to
        // 0.
        if (heroFrameTick >= currentDelay) {
            heroFrameTick = 0;
            heroFrame++;
            if (heroFrame >= animCount) {
                heroFrame = 0;
            }
        }
    }

    /**
     * 处理信息面板的按键滚动。
     */
    private final void handleHelpKey(int key) {
        switch (key) {
            case -7:
                drawMode = 0;
                break;
            case -2:
            case 56:
                // Scrolling only happens when the text is taller than 170. The step is 21 and the
                // offset is clamped to [0, helpHeight-42]; a height of 200 allows at most 158.
                if (helpHeight > 170) {
                    helpScroll += 21;
                    if (helpScroll >= helpHeight - 42) {
                        helpScroll = helpHeight - 42;
                    }
                }
                break;
            case -1:
            case 50:
                if (helpHeight > 170) {
                    helpScroll -= 21;
                    if (helpScroll < 0) {
                        helpScroll = 0;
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
        Hero hero = Game.hero;
        int x = (Screen.width >> 1) - 50;
        int y = Screen.height - iconSheet.getHeight() - 10;
        int frame = 0;
        if (rotatePending) {
            buttonAltSprite.reset();
            repaintNeeded = true;
            rotatePending = false;
            // Once 0 reaches the front it stays there and only slots 1 and 2 swap on later
            // rotations; for example {1,2,0} becomes {0,1,2}, then {0,2,1}, then {0,1,2}.
            // buttonOrder needs at least three entries.
            if (buttonOrder[0] == 0) {
                int swap = buttonOrder[1];
                buttonOrder[1] = buttonOrder[2];
                buttonOrder[2] = swap;
            } else {
                int swap = buttonOrder[0];
                buttonOrder[0] = buttonOrder[2];
                buttonOrder[2] = buttonOrder[1];
                buttonOrder[1] = swap;
            }
            playComboEffect();
        }
        Item artifact = hero.equipment[3];
        if (artifact != null) {
            // Template ids 122 to 124 pick one of three equal columns of iconSheet; any other id
            // keeps column 0.
            switch (artifact.template.id) {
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
            DrawUtil.drawRegion(g, iconSheet, x, y, (iconSheet.getWidth() / 3) * frame, 0,
                    iconSheet.getWidth() / 3, iconSheet.getHeight());
        }
        if (repaintNeeded) {
            // The effect is stepped until its last frame, which clears repaintNeeded without
            // drawing.
            if (buttonAltSprite.isLastFrame()) {
                repaintNeeded = false;
            } else {
                buttonAltSprite.drawIfVisible(g, 0, 0);
                buttonAltSprite.update();
            }
        }
        if (rageIconBlinking) {
            rageIconSprite.drawIfVisible(g, 0, 0);
            rageIconSprite.step();
        }
        Item treasure = hero.equipment[2];
        if (!skillSlotHidden && treasure != null) {
            treasureSlotSprite.drawIfVisible(g, 0, 0);
            treasureSlotSprite.step();
            treasure.template.draw(g, 16, 97);
            if (doneFlag) {
                if (popupCursor.isLastFrame()) {
                    popupVisible = false;
                }
                popupCursor.posX = 270;
                popupCursor.posY = 20;
                popupCursor.drawIfVisible(g, 205, 258);
                popupCursor.step();
            }
        }
        if (popupVisible) {
            if (popupCursor.isLastFrame()) {
                popupVisible = false;
            }
            popupCursor.posX = 270;
            popupCursor.posY = 20;
            popupCursor.drawIfVisible(g, 0, 0);
            popupCursor.step();
        }
        if (bossPending && equipStep == 3) {
            int frameX = 25;
            int frameY = 5;
            drawFrame(g, frameX, frameY, 33, 32);
            stepHighlight();
        }
        int[] buttonX = new int[] { Screen.width - 218, Screen.width - 85 };
        int[] buttonY = new int[] { Screen.height - 60, Screen.height - 182 };
        int[] buttonIds = new int[] { 9, 3 };
        int frameSize = buttonSheet.getHeight();
        DrawUtil.drawRegion(g, buttonSheet, buttonX[0], buttonY[0], 0, 0, frameSize, frameSize);
        DrawUtil.drawRegion(g, buttonSheet, buttonX[1], buttonY[1], frameSize * 2, 0, frameSize, frameSize);
        // heldButton 9 highlights the first button and 3 the second. Frames are square, frameSize
        // by frameSize.
        if (heldButton == buttonIds[0] + 0) {
            DrawUtil.drawRegion(g, buttonSheet, buttonX[0] - 2, buttonY[0], frameSize, 0, frameSize, frameSize);
        }
        if (heldButton == buttonIds[1] + 0) {
            DrawUtil.drawRegion(g, buttonSheet, buttonX[1], buttonY[1], (frameSize * 3), 0, frameSize, frameSize);
        }
        int ringX = (Screen.width >> 1) - 20;
        int ringY = Screen.height - iconSheet.getHeight();
        if (artifact != null) {
            DrawUtil.drawRegion(g, iconRing, ringX, ringY, iconRing.getWidth() >> 1, 0,
                    iconRing.getWidth() >> 1, iconRing.getHeight());
        }
        // Each frame is a quarter of cancelIcon's width, and only the first two quarters are
        // drawn.
        int halfIconW = cancelIcon.getWidth() >> 2;
        int iconH = cancelIcon.getHeight();
        DrawUtil.drawRegion(g, cancelIcon, buttonX[0] + 55, buttonY[0] + 25, 0, 0, halfIconW,
                iconH);
        DrawUtil.drawRegion(g, cancelIcon, buttonX[1] + 55, buttonY[1] + 25, halfIconW, 0,
                halfIconW, iconH);
    }

    /**
     * 处理存档栏位列表中的按键。
     */
    private final void handleOptionKey(int key) {
        if (loadingLock) {
            return;
        }
        switch (key) {
            case -7:
                saveSlot = 0;
                if (hasSaveMenu) {
                    // With hasSaveMenu set, waitingScript is used without a null check, so it must be
                    // non-null then.
                    waitingScript.onCallback(0, 0, null);
                    focusInPage = false;
                    menuVisible = false;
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
                    // Each save slot takes two entries in saveDescs, so slot saveSlot reads index
                    // saveSlot*2; slot 2 reads index 4.
                    if (messageBox.saveDescs[saveSlot << 1] == null) {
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
                    boolean canSave = Game.hero.state == 2 && world.bossSlots[0] == null && parkedScript == null;
                    if (canSave) {
                        // Saving is direct when it is unlocked or when the script is at opcode 91.
                        // Otherwise a purchase prompt is shown. Each prompt sets its own counter
                        // value (6, 10 or 14) before showing the confirm.
                        if (GameMenu.saveUnlocked || (waitingScript != null && waitingScript.opcode == 91)) {
                            int overwrite = messageBox.saveDescs[saveSlot << 1] != null ? 181 : 182;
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
                // saveSlot is the selected slot here and stays in 0..2.
                if (saveSlot < 2) {
                    saveSlot++;
                }
                break;
            case -1:
            case 50:
                if (saveSlot > 0) {
                    saveSlot--;
                }
                break;
        }
    }

    /**
     * 绘制状态栏（等级、数值条与计数），角色远离镜头时逐步收起。
     */
    private void drawStatusBar(javax.microedition.lcdui.Graphics g) {
        int dx = Game.hero.posX - viewX;
        int dy = Game.hero.posY - viewY - 30;
        // The bar moves one step per call. It returns toward 0 (fully shown) while the player is
        // more than 300 right of the camera or lower than the HUD frame's height plus 30, and
        // retracts toward 2 otherwise, or always while blinking. At 1 it is drawn half raised; at
        // 2 it is not drawn.
        if (!blinking && (dx > 300 || dy > hudFrameImage.getHeight() + 0)) {
            if (fadeStep > 0) { fadeStep--; }
        } else if (fadeStep < 2) {
            fadeStep++;
        }
        if (fadeStep <= 1) {
            int barY = 0;
            if (fadeStep == 1) {
                barY -= hudFrameImage.getHeight() >> 1;
            }
            g.drawImage(hudFrameImage, 1, barY, 0);
            int level = Game.hero.getLevel();
            int levelDigits = DrawUtil.digitCount(level);
            int levelDigitW = levelDigitImage.getWidth() / 10;
            int levelDigitH = levelDigitImage.getHeight();
            // Offsets are indexed by digitCount - 1, so only levels with one to three digits have
            // a position.
            int[] levelX = new int[] { 65, 68, 71 };
            drawNumberSpaced(g, level, levelDigitImage, levelDigitW, levelDigitH, 0, levelX[levelDigits - 1] + 1,
                    barY + 59);
            int hpY = barY + 24;
            int mpY = barY + 39;
            int barWidth = hudBarsImage.getWidth();
            if (Game.hero.hp > 0) {
                // Bar width is scaled by the current value and multiplied before dividing to keep
                // precision; for example a width of 100 with hp 30 of 120 gives 25. A zero or
                // negative value draws nothing.
                int hpW = barWidth * Game.hero.hp / Game.hero.maxHp;
                DrawUtil.drawRegion(g, hudBarsImage, 62, hpY, 0, 0, hpW, 5);
            }
            if (Game.hero.mp > 0) {
                int mpW = barWidth * Game.hero.mp / Game.hero.maxMp;
                DrawUtil.drawRegion(g, hudBarsImage, 62, mpY, 0, 15, mpW, 5);
            }
            int expY = barY + 50;
            if (Game.hero.exp > 0) {
                // The experience bar scales to a fixed 187 rather than hudBarsImage's width.
                int expW = Game.hero.exp * 187 / Game.hero.levelExp;
                DrawUtil.drawRegion(g, hudBarsImage, 63, expY, 0, 25, expW, 5);
            }
            int potionX = hudFrameImage.getWidth() + 1 + 2;
            barY += 13;
            int mpPotionX = potionX + (potionIconsImage.getWidth() >> 1);
            int potionDigitW = potionDigitImage.getWidth() / 10;
            int potionDigitH = potionDigitImage.getHeight();
            g.drawImage(potionIconsImage, potionX, barY, 0);
            // A missing potion slot counts as 0.
            int hpPotions = Game.hero.hpPotion == null ? 0 : Game.hero.hpPotion.amount;
            int mpPotions = Game.hero.mpPotion == null ? 0 : Game.hero.mpPotion.amount;
            drawNumberSpaced(g, hpPotions, potionDigitImage, potionDigitW, potionDigitH, 0, potionX + 31, barY + 25);
            drawNumberSpaced(g, mpPotions, potionDigitImage, potionDigitW, potionDigitH, 0, mpPotionX + 31, barY + 25);
        }
    }

    /**
     * 处理列表模式的按键。
     */
    private final void handleSystemListKey(int key) {
        switch (key) {
            case -7:
                focusInPage = false;
                break;
            case -6:
            case -5:
            case 53:
                confirmSystemItem();
                break;
            case -2:
            case 56:
                // focusInPage false means focus is outside the list. Down enters at index 0, and up at
                // index 0 leaves it again. The index never passes the last item.
                if (!focusInPage) {
                    focusInPage = true;
                    systemRow = 0;
                } else if (systemRow < systemItems.length - 1) {
                    systemRow++;
                }
                break;
            case -1:
            case 50:
                if (systemRow == 0) {
                    focusInPage = false;
                } else {
                    systemRow--;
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
                paintMissions(g);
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
    private void handleShopPageKey(int key) {
        if (!focusInPage) {
            switch (key) {
                case -7:
                    confirmPending = false;
                    cancelPending = false;
                    if (waitingScript != null) {
                        waitingScript.onCallback(100, 0, null);
                    }
                    break;
                case -6:
                case -5:
                case -2:
                case 56:
                    focusInPage = true;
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
                    // the bag as it is after the buys on page 7
                    refreshItemList();
                    refreshHoverInfo();
                    break;
            }
        } else if (choiceMenu.isBusy()) {
            choiceMenu.handleKeyPressed(key);
        } else if (quantityDialog) {
            handleQuantityKey(key);
        } else if (messageBox.isActive()) {
            messageBox.onKeyPressed(key);
        } else {
            handleBuyKey(key);
        }
    }
    /**
     * Screen that draws the mission lists and the mission detail page, the skill tips page with its
     * step-by-step tutorial, and a fixed pool of 20 timed slots.
     */

	private final void paintMissions(Graphics graphics) {
		if (detailMode) {
			paintMissionDetail(graphics);
			if (detailExtra) {
				drawDetailPopup(graphics);
			}
		} else {
			// Each list is clipped to its 240 by 88 box. At 22 pixels per row that shows four rows
			// from the scroll top, and the clip hides any further rows. The clip is restored to
			// the full screen afterwards so later drawing is not cut off.
			int boxX = panelX + 26;
			drawGoldBar(graphics, boxX, 70, 240, 88);
			graphics.setClip(boxX, 70, 240, 88);
			int index = this.leftFirst;
			int length = leftMenu.length;
			int rowY = 70;
			for (; index < length; index++) {
				QuestStep mission = leftMenu[index];
				if (focusInPage && inLeftList && index == leftSelected) {
					graphics.setColor(16777215);
					graphics.drawRect(boxX + 9, rowY + 4 - 3, 200, 20);
					graphics.drawImage(this.menuCursorImage, boxX + 200 - 9 - 4, rowY + 22 - 4 - 2, 0);
				}
				graphics.setColor(15919300);
				// A mission that is neither finished, started nor failed shows the hidden name.
				// When finished and started are both true, the finished colour wins because it is
				// set last.
				if (!mission.done && !mission.started && !mission.failed) {
					graphics.setColor(10230815);
					textRenderer.drawChars(graphics, hiddenNameText, boxX + 9 + 1, rowY + 4 + 1);
				} else {
					if (!mission.done && mission.started) {
						graphics.setColor(13534790);
					}
					if (mission.done) {
						graphics.setColor(6345809);
					}
					textRenderer.drawChars(graphics, mission.title, boxX + 9 + 1, rowY + 4 + 1);
				}
				char[] status = this.statusText;
				if (!mission.done && !mission.started) {
					status = newStatusText;
				}
				if (mission.done && !mission.started) {
					status = doneStatusText;
				}
				// Failed is checked last, so it overrides every other status.
				if (mission.failed) {
					status = specialStatusText;
				}
				int statusWidth = textRenderer.measureText(status);
				textRenderer.drawChars(graphics, status, boxX + 240 - 9 - statusWidth - 22, rowY + 4 + 1);
				rowY += 22;
			}
			graphics.setClip(0, 0, Screen.width, Screen.height);
			int scrollBarX = panelX + 253;
			drawScrollbar(graphics, scrollBarX, 76, 78, leftSelected, leftMenu.length);
			drawGoldBar(graphics, boxX, 200, 240, 88);
			if (bottomItems != null) {
				graphics.setClip(boxX, 200, 240, 88);
				int bottomIndex = this.bottomFirst;
				int bottomLength = bottomItems.length;
				int bottomY = 200;
				for (; bottomIndex < bottomLength; bottomIndex++) {
					QuestStep mission = bottomItems[bottomIndex];
					if (focusInPage && inBottomList && bottomIndex == bottomSelected) {
						graphics.setColor(16777215);
						graphics.drawRect(boxX + 9, bottomY + 4 - 3, 200, 20);
						graphics.drawImage(this.menuCursorImage, boxX + 200 - 9 - 4, bottomY + 22 - 4 - 2, 0);
					}
					graphics.setColor(15919300);
					if (!mission.done && !mission.started && !mission.failed) {
						graphics.setColor(10230815);
						textRenderer.drawChars(graphics, hiddenNameText, boxX + 9 + 1, bottomY + 4 + 1);
					} else {
						if (!mission.done && mission.started) {
							graphics.setColor(13534790);
						}
						if (mission.done) {
							graphics.setColor(6345809);
						}
						textRenderer.drawChars(graphics, mission.title, boxX + 9 + 1, bottomY + 4 + 1);
					}
					char[] status = this.statusText;
					// The order here differs from the upper list, but the result is the same: an
					// unstarted mission shows new unless it is finished, in which case it shows
					// done.
					if (!mission.started) {
						status = doneStatusText;
					}
					if (!mission.done && !mission.started) {
						status = newStatusText;
					}
					if (mission.failed) {
						status = specialStatusText;
					}
					int statusWidth = textRenderer.measureText(status);
					textRenderer.drawChars(graphics, status, boxX + 240 - 9 - statusWidth - 22, bottomY + 4 + 1);
					bottomY += 22;
				}
				graphics.setClip(0, 0, Screen.width, Screen.height);
				drawScrollbar(graphics, scrollBarX, 203, 78, bottomSelected, bottomItems.length);
			}
			int labelX = panelX + 30;
			graphics.setColor(15031595);
			textRenderer.drawChars(graphics, mainMissionLabel, labelX, 55);
			graphics.setColor(15505948);
			textRenderer.drawChars(graphics, sideMissionLabel, labelX, 180);
			// The cursor sits on a section label only while neither list holds a selection.
			if (!inLeftList && !inBottomList && focusInPage) {
				if (listSide == 0) {
					graphics.drawImage(this.menuCursorImage, labelX + 30, 55, 0);
				}
				if (listSide == 1) {
					Image cursor = this.menuCursorImage;
					labelX += 30;
					graphics.drawImage(cursor, labelX, 180, 0);
				}
			}
			drawCornerImages(graphics, leftSoftKeyText, rightSoftKeyText);
		}
	}

	private void resetSelection() {
		// This restarts the player marker animation at frame 0 and highlights the first role.
		hasPlayerMarker = true;
		markerFrame = 0;
		world.bossSlots[0].alerted = true;
	}

	private final void paintMissionDetail(Graphics graphics) {
		graphics.setColor(10063436);
		graphics.drawRect(20, 60, 213, 220);
		char[] typeLabel = this.sideMissionLabel;
		int labelColor;
		if (currentMenuItem.mainMission) {
			typeLabel = mainMissionLabel;
			labelColor = 15031595;
		} else {
			labelColor = 15505948;
		}
		graphics.setColor(labelColor);
		textRenderer.drawChars(graphics, typeLabel, 34, 63);
		graphics.setColor(15919300);
		textRenderer.drawChars(graphics, currentMenuItem.title, 76, 64);
		graphics.setColor(8897984);
		textRenderer.drawChars(graphics, descriptionLabel, 34, 92);
		graphics.setColor(15919300);
		int textHeight = textRenderer.drawWrapped(graphics, currentMenuItem.description, 34, 110, 190);
		currentMenuItem.paint(graphics, 34, textHeight + 110, 190);
		graphics.setColor(10063436);
		graphics.drawRect(233, 60, 213, 220);
		graphics.setColor(labelColor);
		textRenderer.drawChars(graphics, rewardLabel, 247, 68);
		graphics.setColor(15854020);
		int[] rewards = currentMenuItem.rewards;
		canConfirm = false;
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
						canConfirm = true;
						short itemId = (short) (rewards[i] >> 16 & 0xff);
						int amount = rewards[i] & 0xff;
						Frame item = Game.getFrame(itemId);
						rewardItemName = item.name;
						if (item.type != 1 && item.type != 2) {
							rewardItemDesc = item.description;
						} else {
							StringBuffer statBuffer = new StringBuffer();
							if (item.type == 1) {
								statBuffer.append(attackPrefix);
								statBuffer.append(new Item(item).computeStats(1)[0]);
							} else {
								statBuffer.append(defensePrefix);
								statBuffer.append(new Item(item).computeStats(1)[1]);
							}
							rewardItemDesc = statBuffer.toString().toCharArray();
						}
						graphics.drawImage(rewardFrameImage, 247, rowY + 30, 0);
						StringBuffer nameBuffer = new StringBuffer();
						nameBuffer.append(item.name).append(" ").append('X').append(amount);
						item.draw(graphics, 253, rowY + 36);
						textRenderer.drawChars(graphics, nameBuffer.toString().toCharArray(), rewardFrameImage.getWidth() + 253, rowY + 38);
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
		if (canConfirm && !detailExtra) {
			drawCornerImages(graphics, leftSoftKeyText, rightSoftKeyText);
		} else {
			drawOverlays(graphics, false, true);
		}
	}

	private void closePending() {
		// This acts only after any dialog has closed. The result is handed to resultScript once, and
		// the reference is then dropped so resume is not called again.
		if (loading && (Game.script == null || Game.script.isFinished())) {
			loading = false;
			if (resultScript != null) {
				resultScript.onCallback(pendingResult, 0, null);
				resultScript = null;
			}
		}
	}

	private final void paintTips(Graphics graphics) {
		// The subtraction binds before the shift, so this centres the 184-pixel panel:
		// (Screen.width - 184) / 2.
		int panelLeft = Screen.width - 184 >> 1;
		drawGoldBar(graphics, panelLeft, 60, 184, 149);
		DrawUtil.drawRegion(graphics, fontImage, 0, 0, fontImage.getWidth(), fontImage.getHeight(), 5, panelLeft - 1, 59, 0);
		DrawUtil.drawRegion(graphics, fontImage, 0, 0, fontImage.getWidth(), fontImage.getHeight(), 3, panelLeft + 184 - fontImage.getWidth() + 2, 59, 0);
		int centerX = panelLeft + 92;
		graphics.drawImage(headerImage, centerX - headerImage.getWidth(), 50, 0);
		DrawUtil.drawRegion(graphics, headerImage, 0, 0, headerImage.getWidth(), headerImage.getHeight(), 2, centerX, 50, 0);
		drawGoldBar(graphics, Screen.width - 242 >> 1, 213, 242, 106);
		graphics.setColor(16709345);
		int tab0X = panelX + 97;
		int tab1X = panelX + 71;
		int tab2X = panelX + 123;
		int tab3X = panelX + 97;
		graphics.drawImage(tabImage0, tab0X, 96, 0);
		graphics.drawImage(tabImage2, tab2X, 139, 0);
		graphics.drawImage(tabImage1, tab1X, 139, 0);
		graphics.drawImage(tabImage3, tab3X, 127, 0);
		if (focusInPage) {
			int srcy = 0;
			// The effect follows the selected tab. An unknown category leaves both offsets at 0.
			switch (category) {
				case 0:
					srcy = 96;
					break;
				case 1:
					srcy = 139;
					tab0X = tab1X;
					break;
				case 2:
					srcy = 139;
					tab0X = tab2X;
					break;
				default:
					tab0X = 0;
					break;
			}
			if (detailsLoaded) {
				skillTabGlow.drawIfVisible(graphics, -tab0X - 17, -srcy - 14);
				skillTabGlow.advanceTick();
				// Resetting on the last frame makes the effect loop for as long as details are
				// loaded.
				if (skillTabGlow.isLastFrame()) {
					skillTabGlow.reset();
				}
			}
		}
		int lineX = (Screen.width >> 1) - 1;
		graphics.setColor(3751492);
		graphics.drawLine(lineX, 67, lineX, 208);
		paintSlots(graphics);
		if (focusInPage && !detailsLoaded) {
			drawOverlays(graphics, false, true);
		} else {
			drawOverlays(graphics, true, true);
		}
		int pointsX = panelX + 108;
		BitmapFont.getInstance().drawAlignedString(graphics, "\u6280\u80fd\u70b9\uff1a" + Game.hero.freeSkillPoints, pointsX, 208, 33);
		// tutorial overlay, one step per value of skillLessonStep
		if (skillLessonOn) {
			skillLessonTicks++;
			int tipX = panelX + 50;
			switch (skillLessonStep) {
				case 0:
					{
						tipOpenFrames++;
						int tipHeight = textRenderer.measureWrappedHeight("\u6280\u80fd\u5206\u4e3a3\u4e2a\u7c7b\u522b\uff1a\u5206\u522b\u662f\u4f53\u6280\u3001\u6cd5\u5b9d\u548c\u795e\u5668\uff0c\u6bcf\u4e2a\u7c7b\u522b\u91cc\u5bf9\u5e94\u76f8\u5e94\u7684\u6280\u80fd"
								.toCharArray(), 220);
						int highlightX = panelX + 60;
						// During the first two frames the tip box opens from its centre. The top
						// is moved down by tipHeight >> tipOpenFrames and the height is cut by twice
						// that. With tipHeight 40, frame 1 gives height 0 and frame 2 gives offset
						// 10 and height 20. The full text appears from frame 3.
						if (tipOpenFrames < 3) {
							graphics.setColor(0);
							graphics.fillRect(tipX, (tipHeight >> tipOpenFrames) + 210, 220, tipHeight - (tipHeight >> tipOpenFrames << 1));
							graphics.setColor(16775604);
							graphics.drawRect(tipX, (tipHeight >> tipOpenFrames) + 210, 220, tipHeight - (tipHeight >> tipOpenFrames << 1));
							break;
						}
						graphics.setColor(16711680);
						graphics.drawRect(highlightX, 84, 107, 100);
						// The second outline, one pixel larger, is drawn only on even frames, so
						// the highlight blinks.
						if ((skillLessonTicks & 1) == 0) {
							highlightX--;
							graphics.drawRect(highlightX, 83, 109, 102);
						}
						graphics.setColor(0);
						graphics.fillRect(tipX - 4, 206, 224, tipHeight + 4);
						graphics.setColor(16777215);
						textRenderer.drawWrapped(graphics, "\u6280\u80fd\u5206\u4e3a3\u4e2a\u7c7b\u522b\uff1a\u5206\u522b\u662f\u4f53\u6280\u3001\u6cd5\u5b9d\u548c\u795e\u5668\uff0c\u6bcf\u4e2a\u7c7b\u522b\u91cc\u5bf9\u5e94\u76f8\u5e94\u7684\u6280\u80fd"
								.toCharArray(), tipX, 210, 220);
						graphics.drawRect(tipX - 4, 206, 224, tipHeight + 4);
						// Every 16 frames the highlighted category steps through 0, 1, 2 and
						// wraps. After frame 50 the category is reset to 0 and the tutorial moves
						// to the next step.
						if (skillLessonTicks > 0 && (skillLessonTicks & 0xf) == 0) {
							category++;
							if (category >= 3) {
								category = 0;
							}
							setupSkillColumns();
						}
						if (skillLessonTicks > 50) {
							category = 0;
							skillLessonStep++;
							tipOpenFrames = 0;
						}
						break;
					}
				// Steps 1, 2 and 4 never advance skillLessonStep in this method.
				case 1:
					{
						int tipHeight = textRenderer.measureWrappedHeight("\u9009\u4e2d\u4e00\u4e2a\u7c7b\u522b\u7684\u6280\u80fd\uff0c\u89e6\u6478\u786e\u5b9a\u952e\uff0c\u53ef\u4ee5\u8fdb\u5165\u53f3\u8fb9\u6280\u80fd\u680f\u4e2d\u5b66\u4e60\u6280\u80fd\u3002"
								.toCharArray(), 220);
						tipOpenFrames++;
						graphics.setColor(16711680);
						int highlightX = panelX + 90;
						if (tipOpenFrames < 3) {
							graphics.setColor(0);
							graphics.fillRect(tipX, (tipHeight >> tipOpenFrames) + 210, 220, tipHeight - (tipHeight >> tipOpenFrames << 1));
							graphics.setColor(16775604);
							graphics.drawRect(tipX, (tipHeight >> tipOpenFrames) + 210, 220, tipHeight - (tipHeight >> tipOpenFrames << 1));
							break;
						}
						graphics.drawRect(highlightX, 85, 46, 50);
						if ((skillLessonTicks & 1) == 0) {
							highlightX--;
							graphics.drawRect(highlightX, 84, 48, 52);
						}
						graphics.setColor(0);
						graphics.fillRect(tipX - 4, 206, 224, tipHeight + 4);
						graphics.setColor(16777215);
						textRenderer.drawWrapped(graphics, "\u9009\u4e2d\u4e00\u4e2a\u7c7b\u522b\u7684\u6280\u80fd\uff0c\u89e6\u6478\u786e\u5b9a\u952e\uff0c\u53ef\u4ee5\u8fdb\u5165\u53f3\u8fb9\u6280\u80fd\u680f\u4e2d\u5b66\u4e60\u6280\u80fd\u3002"
								.toCharArray(), tipX, 210, 220);
						graphics.drawRect(tipX - 4, 206, 224, tipHeight + 4);
						break;
					}
				case 2:
					{
						tipOpenFrames++;
						graphics.setColor(16711680);
						int tipHeight = textRenderer.measureWrappedHeight("\u9009\u4e2d\u4e00\u4e2a\u6280\u80fd\u89e6\u6478\u786e\u5b9a\u952e\uff0c\u5373\u53ef\u4e60\u5f97"
								.toCharArray(), 220);
						int highlightX = panelX + 172;
						if (tipOpenFrames < 3) {
							graphics.setColor(0);
							graphics.fillRect(tipX, (tipHeight >> tipOpenFrames) + 150, 220, tipHeight - (tipHeight >> tipOpenFrames << 1));
							graphics.setColor(16775604);
							graphics.drawRect(tipX, (tipHeight >> tipOpenFrames) + 150, 220, tipHeight - (tipHeight >> tipOpenFrames << 1));
							break;
						}
						graphics.drawRect(highlightX, 80, 30, 30);
						if ((skillLessonTicks & 1) == 0) {
							highlightX--;
							graphics.drawRect(highlightX, 79, 32, 32);
						}
						graphics.setColor(0);
						graphics.fillRect(tipX - 4, 146, 224, tipHeight + 4);
						graphics.setColor(16777215);
						textRenderer.drawWrapped(graphics, "\u9009\u4e2d\u4e00\u4e2a\u6280\u80fd\u89e6\u6478\u786e\u5b9a\u952e\uff0c\u5373\u53ef\u4e60\u5f97"
								.toCharArray(), tipX, 150, 220);
						graphics.drawRect(tipX - 4, 146, 224, tipHeight + 4);
						break;
					}
				case 3:
					// This step draws nothing. It waits for the message box to close while nothing
					// is confirmed, then moves on.
					if (!messageBox.isActive() && !confirmed) {
						skillLessonStep++;
						tipOpenFrames = 0;
					}
					break;
				case 4:
					{
						tipOpenFrames++;
						int tipHeight = textRenderer.measureWrappedHeight("\u90e8\u5206\u6280\u80fd\u9700\u8981\u901a\u8fc7\u5267\u60c5\u5f00\u542f\uff0c\u5b66\u4e60\u6280\u80fd\u540e\u5bf9\u6218\u6597\u53ef\u4ee5\u8d77\u5230\u4e8b\u534a\u529f\u500d\u7684\u6548\u679c"
								.toCharArray(), 220);
						if (tipOpenFrames < 3) {
							graphics.setColor(0);
							graphics.fillRect(tipX, (tipHeight >> tipOpenFrames) + 150, 220, tipHeight - (tipHeight >> tipOpenFrames << 1));
							graphics.setColor(16775604);
							graphics.drawRect(tipX, (tipHeight >> tipOpenFrames) + 150, 220, tipHeight - (tipHeight >> tipOpenFrames << 1));
							break;
						}
						graphics.setColor(0);
						graphics.fillRect(tipX - 4, 146, 224, tipHeight + 4);
						graphics.setColor(16777215);
						textRenderer.drawWrapped(graphics, "\u90e8\u5206\u6280\u80fd\u9700\u8981\u901a\u8fc7\u5267\u60c5\u5f00\u542f\uff0c\u5b66\u4e60\u6280\u80fd\u540e\u5bf9\u6218\u6597\u53ef\u4ee5\u8d77\u5230\u4e8b\u534a\u529f\u500d\u7684\u6548\u679c"
								.toCharArray(), tipX, 150, 220);
						graphics.drawRect(tipX - 4, 146, 224, tipHeight + 4);
						break;
					}
				default:
					break;
			}
		}
	}

	private void initSlots() {
		int i = 0;
		this.numberDigits = new byte[100];
		this.digitOffsets = new byte[20];
		this.numberRise = new short[20];
		this.numberLarge = new boolean[20];
		this.numberSprites = new BaseSprite[20];
		this.digitCounts = new byte[20];
		this.nextNumber = new byte[20];
		this.prevNumber = new byte[20];
		this.numberAge = new byte[20];
		// No number is shown yet: the list is empty, as expireSlots leaves it.
		this.numberHead = -1;
		int dst = 0;
		// Slot i starts at byte i * 5 of numberDigits. For example, slot 3 starts at 15 and the
		// last slot at 95, so 20 slots fill all 100 bytes and every offset fits in a byte.
		for (; i < 20; i++) {
			this.digitOffsets[i] = (byte) dst;
			dst += 5;
		}
	}

	/**
	 * Two columns of skill icons, 30 pixels apart from y = 83. leftSkillIds is the left column and
	 * rightSkillIds the right. An icon's frame is chosen by its id times iconSize in the strip.
	 */
	private final void paintSlots(Graphics graphics) {
		if (this.leftSkillIds != null || this.rightSkillIds != null) {
			int leftColumnX = this.panelX + 176;
			int rightColumnX = this.panelX + 209;
			int iconHeight = this.iconStrip.getHeight();
			graphics.setColor(0xffffff);
			if (this.leftSkillIds != null) {
				int length = this.leftSkillIds.length;
				int i = 0;
				int rowY = 0;
				while (i < length) {
					int skillId = this.leftSkillIds[i];
					graphics.drawImage(this.slotFrameImage, leftColumnX, rowY + 83, 0);
					DrawUtil.drawRegion(graphics, this.iconStrip, leftColumnX + 3, rowY + 83 + 3, skillId * this.iconSize, 0, this.iconSize, iconHeight);
					if (!Game.hero.canUseSkill(skillId)) {
						graphics.drawImage(this.emptyIcon, leftColumnX + 3, rowY + 83 + 3, 0);
					}
					// The link mark is drawn when a skill's parent is the skill just above it in
					// the same column.
					if (i > 0 && Game.hero.getRequiredSkill(skillId) == this.leftSkillIds[i - 1]) {
						DrawUtil.drawRegion(graphics, this.markImage, leftColumnX + 3 + 7, rowY + 83 - 7, 0, 7, 7, 7);
					}
					i++;
					rowY += 30;
				}
			}
			if (this.rightSkillIds != null) {
				int length = this.rightSkillIds.length;
				int i = 0;
				int rowY = 0;
				while (i < length) {
					int skillId = this.rightSkillIds[i];
					graphics.drawImage(this.slotFrameImage, rightColumnX, rowY + 83, 0);
					DrawUtil.drawRegion(graphics, this.iconStrip, rightColumnX + 3, rowY + 83 + 3, skillId * this.iconSize, 0, this.iconSize, iconHeight);
					if (!Game.hero.canUseSkill(skillId)) {
						graphics.drawImage(this.emptyIcon, rightColumnX + 3, rowY + 83 + 3, 0);
					}
					if (i > 0 && Game.hero.getRequiredSkill(skillId) == this.rightSkillIds[i - 1]) {
						DrawUtil.drawRegion(graphics, this.markImage, rightColumnX + 3, rowY + 83 + 3, 0, 7, 7, 7);
					}
					// In the right column, a second mark points left when the parent is the
					// left-column skill on the same row.
					if (i < this.leftSkillIds.length && Game.hero.getRequiredSkill(skillId) == this.leftSkillIds[i]) {
						DrawUtil.drawRegion(graphics, this.markImage, rightColumnX - 7, rowY + 83 + 8, 0, 0, 7, 7);
					}
					i++;
					rowY += 30;
				}
			}
			if (this.detailsLoaded) {
				graphics.setColor(16744512);
				int categoryX = this.panelX + 40;
				this.textRenderer.drawWrapped(graphics, this.categoryName, categoryX, 215, 236);
			} else {
				int cursorX;
				int dsty;
				// skillIndex runs through the left column first and then the right. For example,
				// with 4 left entries, index 6 is right-hand row 2 at y = 2 * 30 + 80 = 140.
				if (this.skillIndex < this.leftSkillIds.length) {
					cursorX = leftColumnX - 3;
					dsty = this.skillIndex * 30 + 83 - 3;
				} else {
					cursorX = rightColumnX - 3;
					dsty = (this.skillIndex - this.leftSkillIds.length) * 30 + 83 - 3;
				}
				int detailX = this.panelX + 45;
				if (!this.confirmed) {
					graphics.drawImage(this.selectImage, cursorX, dsty, 0);
				}
				// The learn progress is drawn about 15 pixels right of and below the cursor's
				// corner.
				cursorX += 15;
				dsty += 15;
				this.drawLearnProgress(graphics, cursorX, dsty);
				graphics.setColor(16744512);
				if (this.skillTitle != null) {
					this.textRenderer.drawWrapped(graphics, this.skillTitle, detailX, 225, 236);
					graphics.setColor(0xffffff);
					this.textRenderer.drawWrapped(graphics, this.skillDescription, detailX, this.textRenderer.getLineHeight() + 225, 236);
				}
			}
		}
	}

	// walks the linked list of active slots and frees those that have expired
	private void expireSlots() {
		// Each active slot is a node of a doubly linked list. nextNumber holds the next
		// slot, prevNumber the previous one, and -1 ends the list in either direction. numberAge
		// counts how many passes a slot has survived.
		if (this.numberHead < 0) {
			return;
		}
		int slotIndex = this.numberHead;
		while (slotIndex >= 0) {
			++numberAge[slotIndex];
			// The next index is read before the slot is unlinked, so the walk goes on past a slot
			// freed in this pass.
			final byte next = nextNumber[slotIndex];
			// A slot is freed on its eighth pass, counting this one.
			if (numberAge[slotIndex] >= 8) {
				numberSprites[slotIndex] = null;
				// Each slot owns five bytes of numberDigits, starting at the offset stored in
				// digitOffsets. Those bytes are zeroed so the slot can be reused blank.
				final byte offset = digitOffsets[slotIndex];
				for (int i = 0; i < 5; ++i) {
					numberDigits[offset + i] = 0;
				}
				final byte prev = prevNumber[slotIndex];
				nextNumber[slotIndex] = -1;
				prevNumber[slotIndex] = -1;
				numberAge[slotIndex] = 0;
				numberCount--;
				// When the last active slot goes, bonusB is set back to -1.
				if (numberCount == 0) {
					bonusB = -1;
				}
				// Removing the head moves the head to the next slot and clears that slot's back
				// link. Otherwise the neighbours are linked past the removed slot.
				if (this.numberHead == slotIndex) {
					this.numberHead = next;
					if (next >= 0) {
						prevNumber[next] = -1;
					}
				} else {
					nextNumber[prev] = next;
					// the last slot of the list has no next one to link back
					if (next >= 0) {
						prevNumber[next] = prev;
					}
				}
			}
			slotIndex = next;
		}
	}

    private final void drawHud(Graphics gfx) {
        int x = panelX + 20;
        gfx.setColor(3619652);
        gfx.drawRect(x, 64, 86, 85);
        gfx.setColor(0);
        gfx.fillRect(x + 1, 65, 84, 83);
        int offset = -62 - panelX;
        menuSprite.drawIfVisible(gfx, offset, -148);
        gfx.drawImage(frameImage, x, 63, 0);
        gfx.drawImage(panelImage, x - 2, 149 - panelImage.getHeight() + 5, 0);
        gfx.setColor(16644063);
        int colLeft = panelX + 140;
        int colRight = panelX + 235;
        int valLeft = panelX + 140;
        textRenderer.drawChars(gfx, hpLabel, colLeft, 50);
        textRenderer.drawChars(gfx, mpLabel, colLeft, 80);
        textRenderer.drawChars(gfx, expLabel, colLeft, 118);
        textRenderer.drawChars(gfx, defenseLabel, valLeft, 149);
        textRenderer.drawChars(gfx, maxMpLabel, colRight, 149);
        textRenderer.drawChars(gfx, attackLabel, valLeft, 164);
        textRenderer.drawChars(gfx, speedLabel, colRight, 164);
        Hero hero = Game.hero;
        gfx.setColor(3728388);
        textRenderer.drawNumberAt(gfx, hero.defense, valLeft + 45, 149);
        textRenderer.drawNumberAt(gfx, hero.maxMp, colRight + 45, 149);
        textRenderer.drawNumberAt(gfx, hero.attack, valLeft + 45, 164);
        gfx.setColor(14428435);
        textRenderer.drawNumberAt(gfx, hero.speedStat, colRight + 45, 164);
        drawGoldBar(gfx, panelX + 130, 111, 168, 74);
        int barX = panelX + 140;
        gfx.setColor(3880522);
        gfx.fillRect(barX, 136, 144, 4);
        gfx.setColor(51150);
        // levelExp must be non-zero. For example, exp 50 of 200 fills 36 of the 144 px.
        gfx.fillRect(barX, 136, hero.exp * 144 / hero.levelExp, 4);
        int iconX = panelX + 15;
        gfx.drawImage(bannerImage, iconX, 222, 0);
        gfx.setColor(16776953);
        int labelX = panelX + 10;
        int valueX = panelX + 66;

        textRenderer.drawChars(gfx, levelLabel, labelX, 159);
        gfx.setColor(16512990);
        textRenderer.drawChars(gfx, goldLabel, valueX, 159);
        int slotX = panelX + 135;
        int rowHeight = slotFrameImage.getHeight();
        // hero.equipment needs at least four entries. An empty slot still draws its frame and outline.
        Item[] equipment = hero.equipment;
        int slotY = 195;
        for (int slot = 0; slot < 4; slot++) {
            gfx.drawImage(slotFrameImage, slotX, slotY, 0);
            gfx.setColor(3751492);
            int textX = slotFrameImage.getWidth() + slotX + 2;
            gfx.drawRect(textX, slotY, 129, rowHeight);
            Item item = equipment[slot];
            if (item != null) {
                item.template.draw(gfx, slotX + 3, slotY + 4);
                gfx.setColor(16644063);
                BitmapFont font = textRenderer;
                char[] name = item.template.name;
                // Indents the name 3 px inside the outlined box.
                textX += 3;
                font.drawChars(gfx, name, textX, slotY + 6);
            }
            slotY += rowHeight + 2;
        }
        drawCraftCost(gfx, panelX - 40, 258);
        int sliderX = panelX + 130;
        drawSliderBar(gfx, sliderX, 70, hpBarImage, hero.hp, hero.maxHp, 1100, true);
        drawSliderBar(gfx, sliderX, 99, mpBarImage, hero.mp, hero.maxMp, 1200, true);
        drawHeroAnimation(gfx);
        drawStatusHeader(gfx);
        // Overlays are drawn last so they sit above the HUD, and only the close button is
        // requested here.
        drawOverlays(gfx, false, true);
    }

    private int moveParticle(int mode, int index, int dx, int dy, int x, int y) {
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
                if (pos > Screen.height) {
                    x = Game.random(0, Screen.width);
                    pos = Game.random(-Screen.height, 0);
                }
                this.effectPos[index] = 0;
                this.effectPos[index] = count | (mode << 16);
                // Packs x into the high half and the 16-bit position into the low half. For
                // example, x = 40 and pos = 100 give 0x00280064.
                result = (x << 16) | (pos & 0xffff);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                // Modes 4, 5 and 6 reset their counter at a threshold offset by this random value,
                // so neighbouring items drift out of step. Mode 3 is never reset here.
                int limit = Game.random(0, 10);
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
                    x = Game.random(0, Screen.width);
                    pos = Game.random(Screen.height, Screen.height << 1);
                }
                this.effectPos[index] = 0;
                this.effectPos[index] = count | (mode << 16);
                result = (x << 16) | (short) pos;
                break;
            // Mode 8 moves horizontally and keeps its y unless it respawns. Its counter in
            // effectPos is left untouched.
            case 8:
                pos = x + dx;
                if (pos > Screen.width + this.particleImage.getWidth() && dx > 0) {
                    pos = Game.random(-(Screen.width << 1), -(Screen.width >> 1));
                    y = Game.random(this.particleImage.getHeight(), Screen.height - (this.particleImage.getHeight() << 1));
                }
                if (pos < -this.particleImage.getWidth() && dx < 0) {
                    pos = Game.random(Screen.width >> 1, Screen.width << 1);
                    y = Game.random(this.particleImage.getHeight(), Screen.height - (this.particleImage.getHeight() << 1));
                }
                result = (pos << 16) | (short) y;
                break;
        }
        return result;
    }

    private final int drawSliderBar(Graphics gfx, int x, int y, Image fillImage, int value, int max, int total,
                                    boolean withCap) {
        // The bar length scales with max against total. For example, a 200 px bar image with max
        // 550 and total 1100 gives 100 px. Lengths below 30 px are raised to 30.
        int barW = sliderImage.getWidth() * max / total;
        if (barW < 30) {
            barW = 30;
        }
        // max must be non-zero. For example, value 40, barW 100 and max 160 give a 25 px fill.
        int fillW = value * barW / max;
        int startX = rightCapImage.getWidth() + x - 4;
        if (!withCap) {
            startX = leftCapImage.getWidth() + x - 2;
        }
        DrawUtil.drawRegion(gfx, sliderImage, startX, y + 2, 0, 0, barW, sliderImage.getHeight());
        gfx.setColor(5915944);
        gfx.drawLine(startX, y + 1, startX + barW, y + 1);
        gfx.setColor(0);
        gfx.drawLine(startX, y + 2, startX + barW, y + 2);
        gfx.drawLine(startX, y + 7, startX + barW, y + 7);
        gfx.setColor(16110186);
        gfx.drawLine(startX, y + 8, startX + barW, y + 8);
        DrawUtil.drawRegion(gfx, fillImage, startX, y + 3, 0, 0, fillW, fillImage.getHeight());
        if (withCap) {
            gfx.drawImage(leftCapImage, startX + barW - 3, y, 0);
            gfx.drawImage(rightCapImage, x, y, 0);
        } else {
            DrawUtil.drawRegion(gfx, leftCapImage, 0, 0, leftCapImage.getWidth(),
                    leftCapImage.getHeight(), 2, x, y, 0);
            DrawUtil.drawRegion(gfx, rightCapImage, 0, 0, rightCapImage.getWidth(),
                    rightCapImage.getHeight(), 2, startX + barW - 3, y, 0);
        }
        // Returns the x just past the bar's right end.
        return startX + barW;
    }

    private final void applyGameEvent(Item item) {
        // Acts only when at least one of the first two order slots is set. Slot 2 records which of
        // the templates 122, 123 and 124 was applied last, as 1, 2 or 3.
        if (this.buttonOrder[0] != 0 || this.buttonOrder[1] != 0) {
            switch (item.getTemplateId()) {
                case 122:
                    // Repeating the template already recorded in slot 2 changes nothing.
                    if (this.buttonOrder[2] != 1) {
                        this.buttonOrder[2] = 1;
                        if (this.buttonOrder[0] == 0) {
                            this.buttonOrder[1] = 2;
                            break;
                        }
                        this.buttonOrder[0] = 2;
                        this.buttonOrder[1] = 3;
                    }
                    break;
                case 123:
                    if (this.buttonOrder[2] != 2) {
                        this.buttonOrder[2] = 2;
                        if (this.buttonOrder[0] == 0) {
                            this.buttonOrder[1] = 1;
                            break;
                        }
                        this.buttonOrder[0] = 3;
                        this.buttonOrder[1] = 1;
                    }
                    break;
                case 124:
                    if (this.buttonOrder[2] != 3) {
                        this.buttonOrder[0] = 1;
                        this.buttonOrder[1] = 2;
                        this.buttonOrder[2] = 3;
                    }
                    break;
            }
        }
    }

    private final void drawHeader(Graphics gfx, int y) {
        gfx.setColor(16445858);
        int x = panelX + 60;
        textRenderer.drawNumberAt(gfx, Game.hero.money, x, y);
        DrawUtil.drawRegion(gfx, Frame.image, x - 20, y, 96, 80, 16, 16);
    }

    private void drawBackdrop(Graphics graphics, int x, int y) {
        // While a dialog is open or the screen is finished, a flat colour replaces the menu. The
        // fill reaches 20 px past every edge to cover shifted drawing.
        if (this.finished2 || this.sceneFrozen) {
            graphics.setColor(backdropColor);
            graphics.fillRect(-20, -20, Screen.width + 40, Screen.height + 40);
            return;
        }
        Game.map.paint(graphics, x, y);
    }

    private void drawFootprint(Graphics graphics, int x, int y, int frame) {
        // The pointer is drawn relative to the current scroll offsets.
        x -= this.viewX;
        y -= this.viewY;
        graphics.setColor(65280);
        cursorSprite.frames.draw(graphics, 0, frame, x, y, cursorSprite);
    }

    private void drawParticle(Graphics gfx, int mode, int index, int x, int y) {
        int value = this.effectPos[index] & 0xffff;
        switch (mode) {
            case 2:
                dropSprite.frames.draw(gfx, 0, value, x, y, dropSprite);
                break;
            case 3:
                // Each phase lasts two counter ticks. Phases 6 and 7 draw nothing, so the glint
                // shows for 12 ticks out of every 16. For example, value 5 gives phase 2, a 11x11
                // region at (0,0).
                int phase = value >> 1 & 7;
                if (phase < 6) {
                    int[] sizes = {3, 7, 11, 11, 7, 3};
                    DrawUtil.drawRegion(gfx, glintImage, x, y, (new int[]{7, 0, 0, 0, 0, 7})[phase],
                            (new int[]{11, 11, 0, 0, 11, 11})[phase], sizes[phase], sizes[phase]);
                }
                break;
            case 4:
                // Drawing stops once the counter passes the row's frame count, until moveParticle
                // resets the counter.
                if (value < risingSprite.frames.getFrameCount(0)) {
                    risingSprite.frames.draw(gfx, 0, value, x, y, risingSprite);
                }
                break;
            case 5:
                if (value < risingSprite.frames.getFrameCount(1)) {
                    risingSprite.frames.draw(gfx, 1, value, x, y, risingSprite);
                }
                break;
            case 6:
                if (value < risingSprite.frames.getFrameCount(2)) {
                    risingSprite.frames.draw(gfx, 2, value, x, y, risingSprite);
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
        // For example, h = 100 gives top = y + 9 and trackH = 82, so
        // the thumb moves over 75 px; count 2 of 5 places it 37 px down.
        // A list of one entry keeps the thumb at the top.
        int thumbY = top + 1 + (pos > 1 ? (trackH - 5 - 2) * count / (pos - 1) : 0);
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
        int lineLimit = Screen.width - 40;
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
        int centerY = ((Screen.height - i) >> 1) - yOffset;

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

                this.textRenderer.drawOutlinedGlyph(graphics, ch, drawY, centerY, this.scriptTextColor, 0);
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
            DrawUtil.drawRegion(gfx, buttonImage, 0, 0, buttonImage.getWidth(), buttonImage.getHeight(),
                    2, Screen.width - buttonImage.getWidth() - 10, 10, 0);
            DrawUtil.drawRegion(gfx, closeImage, Screen.width - closeImage.getWidth() - 26, 16, 0,
                    0, closeImage.getWidth(), closeImage.getHeight());
        }
    }

    // Draws the tab strip and highlights the selected tab.
    private final void drawTabs(Graphics gfx, int[] tabs, int selected) {
        // Subtraction binds tighter than the shift, so this centres frameBox: (Screen.width -
        // width) / 2.
        this.panelX = Screen.width - frameBox.getWidth() >> 1;
        DrawUtil.fillBackground(gfx, 0);
        gfx.drawImage(frameBox, this.panelX + 0, 5, 0);
        int firstX = this.panelX + 25;
        gfx.drawImage(tabBackImage, firstX, 15, 0);
        gfx.drawImage(tabBackImage, firstX, tabBackImage.getHeight() + 15, 0);
        gfx.drawImage(tabBackImage, firstX, (tabBackImage.getHeight() << 1) + 15, 0);
        gfx.drawImage(footerImage, this.panelX + 0, Screen.height - footerImage.getHeight(), 0);
        gfx.setColor(0);
        gfx.fillRect(0, this.panelX + Screen.height - 20, Screen.width, 20);
        int nextTabX = this.panelX + 1;
        // Sprite-sheet offsets start at the row for tabs[0] and step one cell per tab. This
        // assumes the tabs are consecutive ids.
        int plainIconY = tabs[0] * plainTabIconHeight;
        int iconY = tabs[0] * tabIconHeight;
        int iconWidth = tabIconImage.getWidth();
        int plainTabWidth = plainTabImage.getWidth();
        int selLeft = this.panelX + 0;
        int count = tabs.length;
        for (int i = 0; i < count; i++) {
            int tx = nextTabX + 2;
            if (tabs[i] == selected) {
                gfx.drawImage(selectedTabImage, tx, 22, 0);
                DrawUtil.drawRegion(gfx, tabIconImage, tx + 9, 29, 0, iconY, iconWidth, tabIconHeight);
                if (!this.focusInPage) {
                    gfx.drawImage(menuCursorImage, tx + 32, 37, 0);
                }
                nextTabX = selectedTabImage.getWidth() + tx;
                // Remembers where the selected tab starts so the underline can leave a gap over
                // it. If no tab matches, the gap starts at panelX.
                selLeft = tx;
            } else {
                gfx.drawImage(plainTabImage, tx, 25, 0);
                DrawUtil.drawRegion(gfx, plainTabIconImage, tx + 10, 27, 0, plainIconY, iconWidth, plainTabIconHeight);
                nextTabX = tx + plainTabWidth;
            }
            plainIconY += plainTabIconHeight;
            iconY += tabIconHeight;
        }
        gfx.setColor(15850876);
        gfx.drawLine(0, 45, selLeft, 45);
        gfx.drawLine(selLeft + selectedTabImage.getWidth(), 45, Screen.width, 45);
    }

    private void initSprites() {
        this.popupCursor = new Animation2();
        this.animationBank.load((short) 63, this.popupCursor);
        this.popupCursor.rewind();
        // buttonOrderArr is created here, so initSprites must run before applyGameEvent or
        // playComboEffect.
        this.buttonOrder = new int[3];
        this.titleSprite = new Animation2();
        this.animationBank.load((short) 38, this.titleSprite);
        this.titleSprite.reset();
        this.treasureSlotSprite = new Animation2();
        this.animationBank.load((short) 36, this.treasureSlotSprite);
        this.treasureSlotSprite.reset();
        this.treasureSlotSprite.posX = 25;
        this.treasureSlotSprite.posY = 115;
        this.rageIconSprite = new Animation2();
        this.animationBank.load((short) 39, this.rageIconSprite);
        this.iconSheet = this.assets.loadImage((short) 297);
        int x = (Screen.width >> 1) - 40;
        // iconSheet has to be loaded before this line, because both battle-menu sprites sit on the
        // bottom edge at its height.
        int y = Screen.height - this.iconSheet.getHeight();
        this.rageIconSprite.rewind();
        this.rageIconSprite.posX = x;
        this.rageIconSprite.posY = y;
        this.buttonAltSprite = new Animation2();
        this.animationBank.load((short) 37, this.buttonAltSprite);
        this.buttonAltSprite.posX = x;
        this.buttonAltSprite.posY = y;
        this.scoreImage = this.assets.loadImage((short) 112);
        // The score image is a strip of ten equal digit cells, so one cell is a tenth of its
        // width.
        this.scoreDigitWidth = this.scoreImage.getWidth() / 10;
        this.iconImage = this.assets.loadImage((short) 86);
        this.healthImage = this.assets.loadImage((short) 113);
        this.manaImage = this.assets.loadImage((short) 114);
        this.xpImage = this.assets.loadImage((short) 115);
        this.coinImage = this.assets.loadImage((short) 276);
        this.amountDigitImage = this.assets.loadImage((short) 116);
        this.hudFrameImage = this.assets.loadImage((short) 275);
        this.hudBarsImage = this.assets.loadImage((short) 277);
        this.potionIconsImage = this.assets.loadImage((short) 279);
        this.keyImage = this.assets.loadImage((short) 268);
        this.levelDigitImage = this.assets.loadImage((short) 276);
        this.potionDigitImage = this.assets.loadImage((short) 278);
        this.crownImage = this.assets.loadImage((short) 286);
    }

    private final void playComboEffect() {
        // Maps the code recorded by applyGameEvent back to its template: 1 to 122, 2 to 123, 3 to
        // 124. A value of 0 means nothing is equipped.
        if (this.buttonOrder[2] != 0) {
            switch (this.buttonOrder[2]) {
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

    /**
     * Loading runs on its own thread through Runnable, and the busy flag tracks it.
     */

    // Buys the currently selected special item and applies its effect at once.
    private boolean buySpecialItem() {
        boolean handled = true;
        Frame frame = Game.getFrame(selectedItemId);
        // Item.temp is shared scratch; its template is overwritten on every call.
        Item item = Item.EMPTY;
        item.template = frame;
        int cost = frame.getPrice();
        Hero hero = Game.hero;
        // When gold is short, the not-enough-money confirm appears and the method still returns
        // true. No gold is taken.
        if (hero.money < cost) {
            showNotEnoughMoney();
        } else {
            switch (frame.id) {
                case 21:
                    hero.money -= cost;
                    item.use();
                    Item.hpStones++;
                    if (cancelPending) {
                        choiceMenu.buildUnlockList();
                    }
                    // Stats are recalculated before the refill, so hp is filled up to the new
                    // maximum. Case 30 does the same for mp.
                    hero.recalcStats();
                    hero.hp = hero.maxHp;
                    messageBox.showPlainMessage("\u5929\u673a\u77f3\u8d2d\u4e70\u5e76\u5df2\u4f7f\u7528, \u751f\u547d\u4e0a\u9650\u589e\u52a0100\u70b9"
                            .toCharArray());
                    break;
                case 30:
                    hero.money -= cost;
                    item.use();
                    hero.recalcStats();
                    hero.mp = hero.maxMp;
                    Item.mpStones++;
                    if (cancelPending) {
                        choiceMenu.buildUnlockList();
                    }
                    messageBox.showPlainMessage("\u5e7b\u5316\u77f3\u8d2d\u4e70\u5e76\u5df2\u4f7f\u7528, \u5185\u529b\u589e\u52a0100\u70b9"
                            .toCharArray());
                    break;
                case 32:
                    hero.money -= cost;
                    item.use();
                    Item.powerStones++;
                    messageBox.showPlainMessage("\u529b\u91cf\u7075\u77f3\u8d2d\u4e70\u5e76\u5df2\u4f7f\u7528,\u653b\u51fb\u529b\u589e\u52a010\u70b9"
                            .toCharArray());
                    break;
                case 33:
                    hero.money -= cost;
                    item.use();
                    Item.guardStones++;
                    messageBox.showPlainMessage("\u5b88\u62a4\u7075\u77f3\u8d2d\u4e70\u5e76\u5df2\u4f7f\u7528, \u9632\u5fa1\u589e\u52a05\u70b9"
                            .toCharArray());
                    break;
                case 115:
                    hero.money -= cost;
                    Item.autoRepair = true;
                    messageBox.showPlainMessage("\u83b7\u5f97\u534a\u4ef7\u5361".toCharArray());
                    if (cancelPending) {
                        choiceMenu.buildUnlockList();
                    }
                    break;
                case 125:
                    hero.money -= cost;
                    // This item is not used up on purchase. It is added to the hero through obtain
                    // instead.
                    Item.qiStones++;
                    hero.addItems((short) 125, 1);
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
        messageBox.counter = 8;
        messageBox.showConfirm("\u91d1\u94b1\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u91d1\u94b1".toCharArray());
    }

    // Moves the view one step toward the target, slowing down near the end.
    private void stepView() {
        if (viewX == targetX && viewY == targetY) {
            scrolling = false;
            // The script gets event 18, then 48, then 47, and the first one it handles wins.
            // activeScript stays set if none of the three is handled.
            if (activeScript != null) {
                boolean handled = activeScript.handleCallback(18, 0, 0, null);
                if (!handled) {
                    handled = activeScript.handleCallback(48, 0, 0, null);
                }
                if (!handled) {
                    handled = activeScript.handleCallback(47, 0, 0, null);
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
                messageBox.drawVolume(gfx, 0xFFFFFF);
                drawOverlays(gfx, true, true);
                break;
            case 4:
                paintHelpText(gfx);
                break;
            default:
                break;
        }
    }

    private void initScene() {
        bannerImage = assets.loadImage((short) 157);

        cursorAnim = new Animation2();
        animationBank.load((short) 71, cursorAnim);
        cursorAnim.rewind();

        hudReady = false;

        frameImage = assets.loadImage((short) 189);
        cornerImage = assets.loadImage((short) 190);
        edgeImage = assets.loadImage((short) 191);
        backImage = assets.loadImage((short) 199);

        cornerAnim = new Animation2();
        animationBank.load((short) 96, cornerAnim);
        // Anchored 15px from the right edge and 7px from the bottom.
        cornerAnim.posX = Screen.width - 15;
        cornerAnim.posY = Screen.height - 7;
        cornerAnim.reset();

        Engine.getInstance().reset();

        loadButtonImages();
        loadStrings();
        initSprites();

        skillAnim = new Animation2();
        animationBank.load((short) 97, skillAnim);
        skillAnim.rewind();

        glowAnim = new Animation2();
        animationBank.load((short) 77, glowAnim);
        glowAnim.rewind();

        arrowAnim = new Animation2();
        animationBank.load((short) 87, arrowAnim);
        arrowAnim.rewind();

        titleAnim = new Animation2();
        animationBank.load((short) 70, titleAnim);
        titleAnim.sequence = 7;
        titleAnim.rewind();

        sparkAnim = new Animation2();
        animationBank.load((short) 88, sparkAnim);
        sparkAnim.rewind();

        tabLeftImage = assets.loadImage((short) 186);
        tabRightImage = assets.loadImage((short) 188);
        tabMiddleImage = assets.loadImage((short) 187);

        // Only two sequence ids exist, so panelSprites may hold at most two entries.
        final short[] sequenceIds = { 0, 1 };
        final int panelCount = panelSprites.length;
        for (int i = 0; i < panelCount; i++) {
            panelSprites[i] = new Animation2();
            animationBank.load((short) 89, panelSprites[i]);
            panelSprites[i].sequence = sequenceIds[i];
            panelSprites[i].rewind();
        }

        whiteIcon = assets.loadImage((short) 223);
        // The cached asset is released after the reference is taken, and the field keeps the
        // tinted result.
        assets.release((short) 223);
        whiteIcon = DrawUtil.tint(whiteIcon, 0xFFFFFF);

        hintAnim = new Animation2();
        animationBank.load((short) 93, hintAnim);
        hintAnim.rewind();

        lockAnim = new Animation2();
        animationBank.load((short) 110, lockAnim);
        unlockAnim = new Animation2();
        animationBank.load((short) 109, unlockAnim);
        lockImage = assets.loadImage((short) 226);

        rewardAnim = new Animation2();
        animationBank.load((short) 108, rewardAnim);
        rewardAnim.rewind();
        joystickAnim = new Animation2();
        animationBank.load((short) 126, joystickAnim);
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
    private final void paintHelpText(Graphics gfx) {
        int left = panelX + 20, panelY = 80, panelW = 280, panelH = 220;

        gfx.setClip(left, panelY, panelW, panelH);
        gfx.setColor(0xFFFFFF);
        // Text starts helpScroll above the panel top, so a larger offset scrolls it up.
        // helpHeight is refreshed on every paint.
        helpHeight = textRenderer.drawWrapped(gfx, helpText, left, panelY - helpScroll, panelW);
        gfx.setClip(0, 0, Screen.width, Screen.height);

        // The scroll range is the text height less 42.
        drawScrollbar(gfx, left + panelW + 10, panelY, panelH, helpScroll, helpHeight - 42);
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
        messageBox.drawSlotMenu(gfx, 90, saveSlot, cursorImage, focusInPage);

        if (loadingLock) {
            MessageBox.drawFrame(gfx, Screen.width - 100 >> 1, Screen.height >> 1, 100, 29);
            gfx.setColor(0x403744);

            // the trailing dots of the loading text are revealed one by one
            textRenderer.drawCharsCenteredAt(gfx, loadingChars, 0, loadingChars.length - 3 + loadingFrame,
                    Screen.width >> 1,
                    (Screen.height >> 1) + 4);

            // The dots advance once per paint, so their speed follows the repaint rate.
            loadingFrame++;
            if (loadingFrame >= 4) {
                loadingFrame = 0;
            }
        }

        drawOverlays(gfx, true, true);
        // Menu icons are drawn only on the first paint after iconsDrawn is cleared.
        if (!dirty) {
            dirty = true;
            drawMenuIcons(gfx);
        }
    }

    private void startTreasureTutorial() {
        if (Game.getVar("\u6cd5\u5b9d\u6559\u5b66") == 1) {
            treasureTutorialActive = true;
            tutorialPrompted = false;
            // lengths and colors are parallel. Each length is the number of characters drawn in
            // the color at the same index.
            int[] lengths = { 9, 7, 10, 4, 15 };
            char[] text = stringTable.get((short) 184);
            messageBox.showColoredText(text, lengths, new int[] { 0xFFFFFF, 0xFF0000, 0xFFFFFF, 0xFF0000, 0xFFFFFF });
        }
    }

    private final void paintMenuList(Graphics gfx) {
        // The 120px-wide list is centered. Each row is 28px tall and rows are spaced 37px apart,
        // starting at y 78.
        int listX = Screen.width - 120 >> 1;
        int imgH = menuButtonImage.getHeight();
        int imgW = menuButtonImage.getWidth();
        int itemX = listX + 120 + 3 - imgW;
        int cursorX = listX + 108;
        int len = systemItems.length;
        int listY = 78;
        for (int i = 0; i < len; i++) {
            gfx.setColor(0x3A3E41);
            gfx.drawRect(listX, listY, 120, 28);

            int itemY = listY + 28 - imgH + 2;
            gfx.drawImage(menuButtonImage, listX - 2, itemY, 0);
            DrawUtil.drawRegion(gfx, menuButtonImage, 0, 0, imgW, imgH, 2, itemX, itemY, 0);
            // The highlight and cursor show only for the focused list.
            if (i == systemRow && focusInPage) {
                gfx.setColor(0xFFFFFF);
                gfx.drawRect(listX + 5, listY + 5, 110, 18);
                gfx.drawImage(cursorImage, cursorX, listY + 16, 0);
            }
            gfx.setColor(0xF2EAC5);
            char[] name = getLabel(systemItems[i]);
            int nameWidth = textRenderer.measureText(name);
            textRenderer.drawChars(gfx, name, Screen.width - nameWidth >> 1, listY + 9);
            listY += 37;
        }
        drawOverlays(gfx, true, true);
    }

    private void checkArtifactTutorial() {
        // Step 2 moves to step 10 and starts the lesson. Step 4 moves to step 5 and shows the
        // tutorial text.
        if ((equipStep == 4 || equipStep == 2) && Game.getVar("\u795e\u5668\u6559\u5b66") == 1) {
            if (equipStep == 2) {
                equipStep = 10;
                startArtifactLesson();
            } else {
                equipStep = 5;
                showArtifactTutorial();
            }
        }
    }

    private final void paintMenuTabs(Graphics gfx) {
        drawTabs(gfx, menuTabs, menuState);
    }

    private final void showArtifactTutorial() {
        char[] text = stringTable.get((short) 175);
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
                gfx.drawRect(67, 7, w, 8);
            } else {
                gfx.drawRect(66, 6, w + 2, 10);
                gfx.drawRect(65, 5, w + 4, 12);
                w += 6;
                gfx.drawRect(64, 4, w, 14);
            }

            // hpFlashActive is cleared here, so the flag and the callback fire only once after the
            // box closes.
            if (!messageBox.isActive()) {
                Game.setVar("\u83b7\u5f97\u5929\u673a\u77f3", 1);
                hpFlashActive = false;
                Game.script.onCallback(0, 0, null);
            }
        }
    }

    private void checkGameOver() {
        if (Game.getVar("GAMEOVER") == 1) {
            if (Game.gameMenu != null) {
                Game.gameMenu.payPending = false;
                Game.gameMenu.inPayDialog = false;
                Game.gameMenu.inItemMenu = false;
                Game.gameMenu.showingMessage = false;
            }
            this.endMovie();
            Game.script = null;
            this.blinking = false;
            returnToTitle();
        }
    }

    private void paintInventory(Graphics gfx) {
        drawTabs(gfx, bagTabs, menuState);
        int panelLeft = panelX + 22 + 0;
        gfx.setColor(0x998E4E);
        gfx.drawRect(panelLeft, 51, 198, 132);
        gfx.drawRect(panelLeft, 207, 198, 61);

        int startX = panelX + 33 + 0;
        if (menuState == 7) {
            // The shop tab draws only as many slots as there are shop items.
            int len = shopItems.length;
            int itemX = startX, itemY = 59;
            int col = 0, row = 0;
            for (int i = 0; i < len; i++) {
                Frame frame = Game.getFrame(shopItems[i]);
                gfx.drawImage(slotImage, itemX, itemY, 0);
                frame.draw(gfx, itemX + 1, itemY + 1);
                if (focusInPage && col == pageCol && row == pageRow) {
                    gfx.setColor(0xFFFFFF);
                    gfx.drawRect(itemX - 2, itemY - 2, slotImage.getWidth() + 3, slotImage.getHeight() + 3);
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
                    drawNumberIcon(gfx, item.amount, digitImage, 5, slotImage.getWidth() + itemX - 12,
                            slotImage.getHeight() + itemY - 8);
                }

                if (focusInPage && col == pageCol && row == pageRow) {
                    gfx.setColor(0xFFFFFF);
                    gfx.drawRect(itemX - 2, itemY - 2, slotImage.getWidth() + 3, slotImage.getHeight() + 3);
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

        if (hoverName != null) {
            gfx.setColor(0xA25DDA);
            textRenderer.drawChars(gfx, hoverName, panelLeft + 5, 209);

            int priceX = panelX + 100 + 0;
            textRenderer.drawChars(gfx, priceLabel, priceX, 209);
            textRenderer.drawNumber(gfx, price, priceX + 45, 209);
        }
        if (hoverDesc != null) {
            gfx.setColor(0xE57704);
            textRenderer.drawWrapped(gfx, hoverDesc, panelLeft + 5, 227, 188);
        }
        if (quantityDialog) {
            paintQuantityDialog(gfx);
        }
        paintStatusBar(gfx);
        drawOverlays(gfx, true, true);
        if (!dirty) {
            dirty = true;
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
        char[] title = menuState == 8 ? sellTitle : buyTitle;
        textRenderer.drawCharsCentered(gfx, title, Screen.width >> 1, 148);
        char[] prompt = menuState == 8 ? sellPrompt : buyPrompt;
        panelLeft += 25;
        textRenderer.drawChars(gfx, prompt, panelLeft, 160);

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
        textRenderer.drawGlyph(gfx, '<', leftArrowX, 160);

        int numberX = arrowX + 10;
        textRenderer.drawNumber(gfx, quantity, numberX, 160);
        int rightArrowX = numberX + quantityWidth + 2;

        if (arrowPressed && !leftPressed) {
            rightArrowX += 3;
            arrowPressed = false;
        }
        textRenderer.drawGlyph(gfx, '>', rightArrowX, 160);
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
                bagOpen = false;
            }
            // Tutorial step 12 fills the rage, starts the equip tutorial and moves on to step 2.
            if (bossPending && equipStep == 12) {
                Game.hero.rage = 100;
                startEquipTutorial();
                equipStep = 2;
                char[] text = stringTable.get((short) 173);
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
            Game.hero.updateAi();
        }
        // The layers keep their sprites from frame to frame: EventQueue.reset() frees the node pool
        // of all three at once, so it belongs to the world's teardown (resetGame), not here.
        world.dropFinishedSprites();
        world.freeHiddenBossSlot();
        world.clearTargetLock();
        closePending();
    }

    private void returnToTitle() {
        // payScreen may be null here, so its flags are reset only when it exists.
        if (Game.gameMenu != null) {
            Game.gameMenu.payPending = false;
            Game.gameMenu.inPayDialog = false;
            Game.gameMenu.inItemMenu = false;
            Game.gameMenu.showingMessage = false;
        }
        GameCanvas.popScreen();
        // The old screen is dropped before the new one is pushed and started.
        Game.screen = null;
        Game.script = null;
        GameScreen screen = new GameScreen();
        GameCanvas.pushScreen(screen);
        screen.startGame();
    }

    private void checkArmorSet() {
        if (hasAllArmors()) {
            // The reward is given only when every armor piece is held.
            Game.hero.addItems((short) 16, 1);
            int[] lengths = { 22, 5 };
            messageBox.showColoredText("\u606d\u559c\u60a8\u6536\u96c6\u5230\u6240\u6709\u7684\u4ed9\u7532\uff0c\u5e76\u81ea\u52a8\u83b7\u5f97\u4e0a\u53e4\u795e\u7532\uff1a\u592a\u53e4\u7384\u660e\u7532"
                    .toCharArray(), lengths, new int[] { 0xFFFFFF, 0xFF0000 });
        }
    }

    private final void beginLoading() {
        loadingLock = true;
        loadingFrame = 0;
        // State and phase are reset before the thread starts, so loading always begins at phase 0.
        loadState = 4;
        phase = 0;
        startThread();
    }

    private void updatePathInput() {
        if (!inputBlocked) {
            // Keys are cleared whether or not key 14 or 5 is held, so a press is consumed once.
            if (!keys.isKeyHeld(14) && !keys.isKeyHeld(5)) {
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
                choiceMenu.resetProgress();
                choiceMenu.saveSettings();
                break;
            case 1:
                initScene();
                break;
            case 2:
                Game.script = new ScriptPlayer("scene1");
                // falls through to run the new script
            default:
                runScript();
                // busy drops once the script is gone or loadState leaves 1.
                if (Game.script == null || loadState != 1) {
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
        return world.bossSlots != null && world.bossSlots[0] != null ? 220 : 170;
    }

    /**
     * Uses the same test as getPanelHeight: 90 when the first slot exists, 130 otherwise.
     */
    private int getPanelOffset() {
        return world.bossSlots != null && world.bossSlots[0] != null ? 90 : 130;
    }
    private void clampToTarget() {
		if (menuOpen || !hasCaption) return;
        TileMap tileMap = Game.map;
        if (tileMap == null) return;
        BaseSprite sprite = GameState.getInstance().findNpc(captionText);
        if (sprite == null) {
            // Clearing the caption stops the sprite lookup on later frames.
            hasCaption = false;
            return;
        }
        int spriteX = sprite.posX;
        int spriteY = sprite.posY;
        // An attached sprite is tracked by its anchor's position, not its own.
        if (sprite.isMounted()) {
            spriteX = sprite.mount.posX;
            spriteY = sprite.mount.posY;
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
        int spaceX = Screen.width - tileX;
        int spaceY = Screen.height - tileY;
        if (spaceX < 100) {
            viewX = 100 - spaceX + viewX;
            int limit = tileMap.mapPixelWidth - Screen.width;
            if (viewX > limit) viewX = limit;
        }
        if (spaceY < getPanelOffset()) {
            viewY = getPanelOffset() - spaceY + viewY;
            int limit = tileMap.mapPixelHeight - (Screen.height + 0);
            if (viewY > limit) viewY = limit;
        }
    }
    private final void refreshSkillIndex() {
		Hero hero = Game.hero;
        Item item = hero.equipment[2];
        if (null == item) return;
        focusCol = 3;
        short id = item.getTemplateId();
        if (MAX_SPIRIT_ID != id) {
	    	// focusCol was just set to 3, so a match always lands one row below its index in
	    	// treasureIds. Row 0 is kept for template 126. If the id is not in the table, focusRow
	    	// keeps its previous value.
	    	for(int i = 0, len = treasureIds.length; i < len; i++){
	    	    if (treasureIds[i] == id) {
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
        refreshItemInfo();
    }
    private void resetDrag() {
		bannerVisible = true;
		bannerPhase = 0;
		bannerSlide = 0;
		bannerHold = 0;
    }
    private final void updatePage() {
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
    	    glowStep++;
    	    // glowStep cycles 0 to 7 while glowing.
    	    if (glowStep >= 8) glowStep = 0;
    	}
        if (upgradable && upgradeStone != null) {
            if (upgradeSprite.isLastFrame()) {
                upgradeSprite.reset();
            } else {
            	upgradeSprite.advanceTick();
            }
        }
        Hero hero = Game.hero;
        if (!upgradeResultSprite.isLastFrame()){
            upgradeResultSprite.advanceTick();
        } else {
        	int seq = upgradeResultSprite.sequence;
            if( seq == 1 ){
                upgradeResultSprite.sequence = 0;
                upgradeResultSprite.reset();
                int[] stats = upgradeStone.computeStats(0);
                Item prevSlot = hero.equipment[upgradeItem.getType()-1];
                // An item in its own type slot (hero.equipment[type - 1]) has its stats taken off the
                // hero before the bonuses grow. The hero is recalculated afterwards, so the old
                // and new bonuses are never counted together.
                if (prevSlot == upgradeItem) {
                	upgradeItem.removeStats();
                }
                ++upgradeItem.level;
                upgradeItem.attackBonus = upgradeItem.attackBonus + stats[0];
                upgradeItem.defenseBonus = upgradeItem.defenseBonus + stats[1];
                upgradeItem.critBonus = upgradeItem.critBonus + stats[5];
                upgradeItem.dodgeBonus = upgradeItem.dodgeBonus + stats[6];
                if (prevSlot == upgradeItem) {
                	upgradeItem.applyStats();
            	    hero.recalcStats();
                }
                // duration is a stack count here. At zero the buff is removed and upgradeStone
                // cleared, so a later success or failure needs a new crafting item first.
                upgradeStone.amount--;
                if (upgradeStone.amount==0) {
                	hero.removeItem(upgradeStone.getTemplateId());
                	upgradeStone = null;
                }
                selectItem(highlightIndex);
                updatePreview();
                char[] message = "恭喜强化成功".toCharArray();
                messageBox.showPlainMessage(message);
                upgradeLessonStep = 7;
            } else if (seq==2) {
            	// On failure the buff is removed whatever its remaining duration. Sequence 1 means
            	// success and 2 means failure; any other finished sequence only restarts the
            	// panel.
            	char[] message = "太遗憾了&强化失败了".toCharArray();
            	messageBox.showPlainMessage(message);
            	hero.removeItem(upgradeStone.getTemplateId());
            	selectItem(highlightIndex);
                updatePreview();
            	upgradeResultSprite.sequence = 0;
                upgradeResultSprite.reset();
            } else {
                upgradeResultSprite.reset();
            }
        }
    }
    private final void loadMinimapData() {
    	hereIcon = assets.loadImage((short) 238);
        questIcon = assets.loadImage((short) 236);
        hereLabel = stringTable.get((short) 74);
        questLabel = stringTable.get((short) 158);
        DataInputStream stream = null;
		try {
			stream = DrawUtil.openStream("/minimap");
			// Record layout: byte cellWidth, byte cellHeight, short item count, then per item a
			// short id, short x, short y and UTF name; then a short cell count, then per cell a
			// short start, short end and byte type.
			cellWidth = stream.readByte();
	        cellHeight = stream.readByte();
	        short nodeCount = stream.readShort();
	        nodeIds = new short[nodeCount];
	        nodeX = new short[nodeCount];
	        nodeY = new short[nodeCount];
	        nodeNames = new char[nodeCount][];
	        for (int nodeIndex = 0; nodeIndex < nodeCount; nodeIndex++) {
	        	nodeIds[nodeIndex] = stream.readShort();
	            short x = stream.readShort();
	            short y = stream.readShort();
	            nodeNames[nodeIndex] = stream.readUTF().toCharArray();
	            nodeX[nodeIndex] = x;
	            nodeY[nodeIndex] = y;
	            if (mapWidth < x) {
	            	mapWidth = x;
	            }
	            if (mapHeight < y){
	            	mapHeight = y;
	            }
	        }
            // The map size is the largest item coordinate plus a 20 px margin.
            mapWidth += 20;
            mapHeight += 20;
            short linkCount = stream.readShort();
            linkStart = new short[linkCount];
            linkEnd = new short[linkCount];
            linkType = new byte[linkCount];
            for (int linkIndex = 0; linkIndex < linkCount; linkIndex++) {
                linkStart[linkIndex] = stream.readShort();
                linkEnd[linkIndex] = stream.readShort();
                linkType[linkIndex] = stream.readByte();
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
        try{
        	stream.close();
        }catch(Exception e){
        }
    }
    private final void scrollMinimap() {
        if (keys.isKeyHeld(10)) {
            scrollX -= 5;
            if (scrollX < 0) {
                scrollX = 0;
            }
        }
        if (keys.isKeyHeld(12)) {
        	// Right scrolling only happens when the map is wider than the view. The largest
        	// scrollX is mapWidth - Screen.width + 20; for example map width 400 on a 240 px screen
        	// gives 180.
        	if (mapWidth > Screen.width - 20) {
	            scrollX += 5;
	            if (scrollX > mapWidth - Screen.width + 20) {
	                scrollX = mapWidth - Screen.width + 20;
	            }
            }
        }
        if (keys.isKeyHeld(11)) {
            scrollY -= 5;
            if (scrollY < 0) {
                scrollY = 0;
            }
        }
        if (keys.isKeyHeld(13)) {
        	// Vertical scrolling keeps 125 px of screen for the surrounding panel, so the largest
        	// scrollY is mapHeight - Screen.height + 125.
        	if (mapHeight > Screen.height - 125) {
	            scrollY += 5;
	            if (scrollY > mapHeight - Screen.height + 125) {
	                scrollY = mapHeight - Screen.height + 125;
	            }
            }
        }
    }
    private final boolean refreshHoverInfo() {
        return menuState == 7 ? loadPoolItem() : loadInventoryItem();
    }
    private final boolean loadPoolItem() {
        // The grid is 6 items per row; row 2, column 3 is index 15.
        int index = pageRow * 6 + pageCol;
        if (index >= shopItems.length) {
            hoverName = null;
            hoverDesc = null;
            return false;
        }
        short itemCode = shopItems[index];
        Frame frame = Game.getFrame(itemCode);
        // The shared Item.EMPTY is given this template only so describe() can format its name.
        // Template 127 shows its raw name instead.
        Item formatter = Item.EMPTY;
        formatter.template = frame;
        if (frame.id == 127) {
            hoverName = frame.name;
        } else {
            hoverName = formatter.describe().toCharArray();
        }
        hoverDesc = frame.description;
        selectedItemId = frame.id;
        price = frame.getPrice();
        return true;
    }
    private final boolean loadInventoryItem() {
        int index = pageRow * 6 + pageCol;
        if (bagItems == null || index >= bagItems.length) {
            return false;
        }
        hoverItem = bagItems[index];
        hoverDesc = null;
        hoverName = hoverItem.describe().toCharArray();
        hoverDesc = hoverItem.template.description;
        // Inventory entries show half the template value; a value of 300 shows 150.
        price = (hoverItem.template.getPrice() >> 1);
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
        tipMenuOpen = true;
        tipRow = 0;
        int index = 0;
        // Labels are joined with spaces and drawTipBox splits rows at spaces, so a label must
        // contain no space. tipMenuCodes[i] is the action code for row i.
        StringBuffer sb = new StringBuffer();
        switch (type) {
        case 1:
        case 2:
        	stringTable.appendTo((short) 52, sb);
            sb.append(' ');
            tipMenuCodes[index] = 2;
            index++;
            if (item.canLevelUp()) {
                stringTable.appendTo((short) 50, sb);
                sb.append(' ');
                tipMenuCodes[index] = 0;
                index++;
            }
            break;
        case 9:
        case 0:
            stringTable.appendTo((short) 54, sb);
            sb.append(' ');
            tipMenuCodes[index] = 5;
            index++;
            
            break;
        case 3:
        	stringTable.appendTo((short) 52, sb);
        	sb.append(' ');
            tipMenuCodes[index] = 2;
            index++;
            stringTable.appendTo((short) 155, sb);
        	sb.append(' ');
            tipMenuCodes[index] = 3;
            index++;
            break;
        case 4:
            stringTable.appendTo((short) 52, sb);
        	sb.append(' ');
            tipMenuCodes[index] = 2;
            index++;
            break;
        }
        // Every menu ends with code 4 (text 53). For example type 3 gives codes {2, 3, 4},
        // tipRowCount 3 and a tip height of 3 × 21 = 63, matching the 21 px rows in drawTipBox.
        stringTable.appendTo((short) 53, sb);
        tipMenuCodes[index] = 4;
        index++;
        tipRowCount = index;
        tipMenuText = sb.toString().toCharArray();
        tipBoxHeight = tipRowCount * 21;
        tipBoxWidth = (textRenderer.getWideCharWidth() << 1);
    }

// ------------------------------------------------------------------------
// 存档输出 / 读档
// ------------------------------------------------------------------------
   private void readVariables(DataInputStream stream) throws IOException {
    	// 读变量表
        Game.flags.clear();
        // The count is a signed byte, so the table reads back only with at most 127 entries.
        // Values are kept as 16-bit shorts. Both methods must keep the same order: count,
        // name/value pairs, then map id.
        byte count = stream.readByte();
        for (int index = 0; index < count; ++index) {
            String name = stream.readUTF();
            short value = stream.readShort();
            Game.flags.put(name, new Integer(value));
        }
        // 读地图id
        mapId = stream.readShort();
    }
    private void writeVariables(DataOutputStream stream) throws IOException {
        // 写变量表
        Enumeration keys = Game.flags.keys();
        stream.writeByte(Game.flags.size());
        while(keys.hasMoreElements()){
            String name = (String)keys.nextElement();
            Integer value = (Integer)Game.flags.get(name);
            stream.writeUTF(name);
            stream.writeShort(value);
        }
        // 写地图id
        stream.writeShort(mapId);
    }
    private final void showColoredMessage(String message) {
    	// Any open message is closed first. styles and colors are parallel arrays.
    	messageBox.close();
    	int[] styles = {6, 2, 3};
    	int[] colors = {0xffffff, 0xff0000, 0xffffff};
    	messageBox.showColoredText(message.toCharArray(), styles, colors);
    }
    private final void drawArtifactLessonFrame(javax.microedition.lcdui.Graphics graphics, int x, int y) {
        int size, height;                                   
    	switch (artifactLessonStep) {
        case 0:
        case 1:
        case 2:{
        	graphics.setColor(0xff0000);
        	int frameX = panelX + 0;
            drawFrame(graphics, frameX, 40, Screen.width - (frameX << 1) - 1, 140);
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
            graphics.drawImage(menuCursorImage, x, y, 0);
            stepHighlight();
            break;
        }
        case 11:
        	drawFrame(graphics, panelX + 42, 40, 115, 37);
            stepHighlight();
        	break;
        case 12:{
        	int frameX = panelX + 0;
    		drawFrame(graphics, frameX, 75, Screen.width - (frameX << 1), 37);
    		stepHighlight();
    		break;
        }
        case 13: {
        	int frameX = panelX + 0;
        	drawFrame(graphics, frameX, 108, Screen.width - (frameX << 1), 37);
    		stepHighlight();
        	break;
    	}
        case 14:{
        	int frameX = panelX + 0;
        	drawFrame(graphics, frameX, 141, Screen.width - (frameX << 1), 37);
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
        // The frame is inset by pulseInset on every side; pulseInset 2 on a 100 px width gives x +
        // 2 and width 96. The second rectangle sits one pixel inside to make a two-pixel border.
        int[] coords = { pulseInset + x, pulseInset + y,
        		            width - (pulseInset << 1),
                            height - (pulseInset << 1) };
        graphics.setColor(0xff0000);
        graphics.drawRect(coords[0], coords[1], coords[2], coords[3]);
        graphics.drawRect(coords[0] + 1, coords[1] + 1, coords[2] - 2, coords[3] - 2);
    }
    private final void drawTipBox(javax.microedition.lcdui.Graphics graphics, char[] text, int x, int y) {
        int rowH = 21;
        if(text == null){
            return;
        }
        int height, tW, width = tipBoxWidth + 16, rW;
        tW = tipBoxHeight + 8;
        height = 8;
        // A tip that would run past the right edge is drawn to the left of x instead.
        if( x + width > Screen.width ){
            x -= width + 5;
        }
        graphics.setColor(0xe9d7a5);
        graphics.fillRect(x, y, width, tW);
        graphics.setColor(0x000000);
        graphics.drawRect(x + 1, y + 1, width - 3, tW - 3);
        y += 4;
        if( tipTitle != null ){
            textRenderer.drawChars(graphics, tipTitle, x + height + 1, y);
            y += rowH;
        }
        listX = x + 4;
        listY = y;
        listWidth = width - 8;
        listRows = tipRowCount;
        int start = 0;
        int textLen = text.length;
        // one row per space-separated word
        for (int row = 0; start < textLen; row++) {
            rW = 0;
            for (int idx = start; idx < text.length && text[idx] != ' '; idx++) {
                rW++;
            }
            if (row == tipRow) {
            	graphics.setColor(0x443e30);
            	graphics.fillRect(x + 4, y - 1, width - 8, rowH);
            	graphics.setColor(0x72edfd);
            } else {
            	graphics.setColor(0x000000);
            }
            tW = textRenderer.measureRange(text, start, rW);
            // Each row is centred inside tipBoxWidth: (tipBoxWidth - tW) >> 1, with the subtraction
            // done before the shift.
            textRenderer.drawCharsAt(graphics, text, start, rW, x + height + 1 + (tipBoxWidth - tW >> 1), y);
            y += rowH;
            start += rW + 1;
        }
    }
    private final void drawNumberIcon(javax.microedition.lcdui.Graphics graphics, int number, javax.microedition.lcdui.Image image, int charWidth, int x, int y) {
        // x is moved right by the number's full width before drawing; 3 digits at 6 px each add
        // 18.
        drawNumber(graphics, number, image, charWidth, x + (DrawUtil.digitCount(number) * charWidth), y);
    }
    private void drawLearnProgress(javax.microedition.lcdui.Graphics graphics, int x, int y) {
    	if (confirmed) {
    		popupCursor.posX = x;
    		popupCursor.posY = y;
    		popupCursor.drawIfVisible(graphics, 0, 0);
    		popupCursor.advanceTick();
    		// The skill point is granted once, when the cursor animation ends. Clearing confirmed
    		// stops a second grant on the next frame.
    		if (popupCursor.isLastFrame()) {
    			popupCursor.reset();
    			confirmed = false;
    			Hero hero = Game.hero;
    			hero.skillPoints[getSelectedSkillId()]++;
    			hero.recalcStats();
    			updateSkillText();
    			StringBuffer text = new StringBuffer("习得技能:").append(Hero.SKILL_NAMES[getSelectedSkillId()]);
    			messageBox.showPlainMessage(text.toString().toCharArray());
                hero.freeSkillPoints--;
    		}
    	}
    }
    private final void drawGoldBar(javax.microedition.lcdui.Graphics graphics,
    		int x,
    		int y,
    		int width,
    		int height) {
        int fontHeight = fontImage.getHeight();
        int fontWidth = fontImage.getWidth();
        graphics.setColor(0x3a3e41);
        graphics.drawRect(x, y, width, height);
        y += height - fontHeight + 2;
        graphics.drawImage(fontImage, x - 2, y, 0);
        DrawUtil.drawRegion(graphics, fontImage, 0,0, fontWidth, fontHeight, 2, x + width + 3 - fontWidth, y, 0);
    }
    private final void drawCraftCost(javax.microedition.lcdui.Graphics graphics, int x, int y) {
        int rightX = x + (potionIconsImage.getWidth() >> 1);
        // The digit strip holds 10 equal-width glyphs. A missing potion counts as 0.
        int digitWidth = potionDigitImage.getWidth() / 10, digitHeight = potionDigitImage.getHeight();
        graphics.drawImage(potionIconsImage, x, y, 0);
        int hpCount, mpCount;
        hpCount = Game.hero.hpPotion == null ? 0 : Game.hero.hpPotion.amount;
        mpCount = Game.hero.mpPotion == null ? 0 : Game.hero.mpPotion.amount;
        drawNumberSpaced(graphics, hpCount, potionDigitImage, digitWidth, digitHeight, 0, x + 31, y + 22);
        drawNumberSpaced(graphics, mpCount, potionDigitImage, digitWidth, digitHeight, 0, rightX + 31, y + 22);
    }
    private void drawBackButton(javax.microedition.lcdui.Graphics graphics){
        graphics.setColor(0x000000);
        graphics.fillRect(0,0,Screen.width,Screen.height);
        graphics.setColor(0xffffff);
        // Half the wrapped height is taken so the title is centred vertically between 40 px side
        // margins.
        int bodyTotalHeight = textRenderer.measureWrappedHeight(menuTitle, Screen.width - 40*2)>>1;
        textRenderer.drawWrapped(graphics, menuTitle, 40, (Screen.height>>1) - bodyTotalHeight, Screen.width - 40*2);
        textRenderer.drawAlignedString(graphics, "回主菜单", Screen.width, Screen.height, 40);
    }
    private final void equipSkill(short templateId) {
    	Hero hero = Game.hero;
        Item item = hero.getItem(templateId);
        if (item != null) {
        	Item[] slots = hero.equipment;
        	Item equippedArtifact = slots[3];
        	// Slot 3 is only replaced when it is empty or holds a different template. The previous
        	// occupant's stats are removed first.
        	if (equippedArtifact == null) {
        		item.applyStats();
        		slots[3] = item;
        	}
        	else if (equippedArtifact.getTemplateId() != templateId) {
        		equippedArtifact.removeStats();
        		item.applyStats();
        		slots[3] = item;
        	}
        }
    }
    private void drawFootprints(javax.microedition.lcdui.Graphics graphics) {
        if( footprintCount != 0 ){
            // each entry packs stage (bits 28-31), x (bits 14-27) and y (bits 0-13)
            int[] prints = footprints;
            int left = footprintCount;
            // The queue is a 20-slot ring. This pass walks from the head to the end of the array,
            // and the pass below wraps to the slots before the head. Each drawn entry has its
            // stage bits cleared and rewritten one higher; for example stage 2, x 100, y 50 is (2
            // << 28) | (100 << 14) | 50.
            for( int idx = footprintHead; idx < 20 && left > 0; ++idx,--left ){
                int x = prints[idx] >> 14 & 0x3fff;
                int y = prints[idx] & 0x3fff;
                int stage = prints[idx] >> 28 & 0xf;
                drawFootprint(graphics, x, y, stage);
                prints[idx] &= 0xfffffff;
                prints[idx] |= stage + 1 << 28;
            }
            if( left > 0 ){
                for( int idx = 0; idx < footprintHead && left > 0; ++idx ){
                    int x = prints[idx] >> 14 & 0x3fff;
                    int y = prints[idx] & 0x3fff;
                    int stage = prints[idx] >> 28 & 0xf;
                    drawFootprint(graphics, x, y, stage);
                    --left;
                    prints[idx] &= 0xfffffff;
                    prints[idx] |= stage + 1 << 28;
                }
            }
            // Slots are zeroed when popped, so a zeroed slot has stage 0 and ends this loop. An
            // entry is popped once its stage reaches 5, so each effect is drawn for five frames,
            // stages 0 to 4.
            while((prints[footprintHead] >> 28 & 0xf) >= 5 ){
                prints[footprintHead] = 0;
                --footprintCount;
                ++footprintHead;
                if( footprintHead >= 20 ){
                    footprintHead = 0;
                }
            }
        }
    }
    private void drawEffects(javax.microedition.lcdui.Graphics graphics) {
        if (finished2 || this.sceneFrozen || currentMode < 0) {
        	return;
        }
        if (currentMode == 3) {
            // fxPoints is drawn as one halfWidth × halfHeight tile into each screen quadrant, so
            // it must hold at least halfWidth × halfHeight pixels.
            int halfWidth = Screen.width >> 1, halfHeight = Screen.height >> 1;
            DrawUtil.drawRgb(graphics, fxPoints, 0, halfWidth, 0, 0, halfWidth, halfHeight, true);
            DrawUtil.drawRgb(graphics, fxPoints, 0, halfWidth, 0, halfHeight, halfWidth, halfHeight, true);
            DrawUtil.drawRgb(graphics, fxPoints, 0, halfWidth, halfWidth, 0, halfWidth, halfHeight, true);
            DrawUtil.drawRgb(graphics, fxPoints, 0, halfWidth, halfWidth, halfHeight, halfWidth, halfHeight, true);
        } else {
            int count = effectSlots.length;
            for( int idx = 0; idx < count; ++idx ){
                // effectSlots packs x in the high 16 bits and y in the low 16; (30 << 16) | 40 is
                // x 30, y 40. The steps dx and dy come from effectColors as signed 16-bit halves.
                int x = effectSlots[idx] >> 16;
                int y = (short) effectSlots[idx];
                int mode = effectPos[idx] >> 16;
                int dx = (short)(effectColors[idx] >> 16);
                int dy = (short)(effectColors[idx] & 65535);
                effectSlots[idx] = moveParticle(mode, idx, dx, dy, x, y);
                drawParticle(graphics, mode, idx, x, y);
            }
        }
    }

   // Draws one frame of the screen transition selected by transitionId and reports when it ends.
   private void paintTransition(Graphics g) {
      if (transitionRunning) {
         int w = Screen.width;
         int h = Screen.height;
         switch (transitionId) {
            case 1:
               g.setColor(0);
               g.fillRect(0, 0, transitionStep, h);
               int blockW;
               int blink;
               if (blinkPhase) {
                  blockW = 12;
                  blink = 3;
               } else {
                  blockW = 8;
                  blink = 7;
               }

               blinkPhase = !blinkPhase;
               // The two trailing bars switch width every frame, which makes them flicker behind
               // the solid wipe that moves 10 pixels per frame.
               g.fillRect(transitionStep + 10, 0, blockW, h);
               g.fillRect(transitionStep + 25, 0, blink, h);
               transitionStep += 10;
               if (transitionStep >= w) {
                  transitionRunning = false;
                  waitingScript.onCallback(0, 0, null);
               }
               break;
            case 2:
               g.setColor(0);

               // There is one strip per 15 pixels, and each grows by 2 per frame. They cover their
               // columns once the width passes 15.
               for (int sx = 0; sx < w; sx += 15) {
                  g.fillRect(sx, 0, transitionStep, h);
               }

               transitionStep += 2;
               if (transitionStep > 15) {
                  transitionRunning = false;
                  waitingScript.onCallback(0, 0, null);
               }
               break;
            case 3:
               g.setColor(0);

               for (blockW = 0; blockW < h; blockW += 20) {
                  for (blink = 0; blink < w; blink += 20) {
                     g.fillRect(blink, blockW, transitionStep, transitionStep);
                  }
               }

               transitionStep += 2;
               if (transitionStep > 20) {
                  transitionRunning = false;
                  waitingScript.onCallback(0, 0, null);
               }
               break;
            case 4:
               g.setColor(0);
               // Shift binds weaker than minus, so this is (20 - transitionStep) >> 1 and each
               // square stays centred in its 20-pixel cell. For example, at transitionStep 10 the
               // offset is 5.
               blockW = 20 - transitionStep >> 1;

               for (blink = 0; blink < h; blink += 20) {
                  for (int sx = 0; sx < w; sx += 20) {
                     g.fillRect(sx + blockW, blink + blockW, transitionStep, transitionStep);
                  }
               }

               transitionStep += 2;
               if (transitionStep > 20) {
                  transitionRunning = false;
                  waitingScript.onCallback(0, 0, null);
               }
               break;
            case 5:
               g.setColor(0);
               // This is (w - transitionStep) >> 1, which keeps the growing circle centred on the
               // screen.
               g.fillArc(w - transitionStep >> 1, h - transitionStep >> 1, transitionStep, transitionStep, 0, 360);
               transitionStep += 30;
               if (transitionStep > h) {
                  transitionRunning = false;
                  waitingScript.onCallback(0, 0, null);
               }
               break;
            case 6:
               g.setColor(0);
               int bw = transitionStep;

               // Each 36-pixel row holds 9 squares that grow from 0 to 32 in steps of 4, spaced 30
               // apart. Everything right of the last square is filled solid. transitionStep goes
               // down by 30 each frame, which slides the pattern left until it passes -w.
               for (int blockSize = 0; blockSize < h; blockSize += 36) {
                  int bx = 0;
                  bw = transitionStep;

                  for (int j = 0; j < 9; ++j) {
                     g.fillRect(bw, (36 - bx) / 2 + blockSize, bx, bx);
                     bx += 4;
                     bw += 30;
                  }
               }

               int arrow = bw + 5;
               g.fillRect(arrow, 0, w - arrow, h);
               transitionStep -= 30;
               if (transitionStep < -w) {
                  transitionRunning = false;
                  waitingScript.onCallback(0, 0, null);
               }
               break;
            case 7:
               int r = transitionStep;
               g.setColor(0);

               for (int seg = 0; seg < 12; ++seg) {
                  // There are 12 sectors 30 degrees apart, each transitionStep degrees wide, so they
                  // meet at 30. The oversized oval reaches past the screen corners.
                  g.fillArc(-80, -80, w + 160, h + 160, r, transitionStep);
                  r += 30;
               }

               transitionStep += 2;
               if (transitionStep > 30) {
                  transitionRunning = false;
                  waitingScript.onCallback(0, 0, null);
               }
               break;
            case 8:
               g.setColor(0);

               // The loop moves forward 8 pixels per pass. Each pass fills a left bar on one
               // 4-pixel row and a right bar on the next, so the two sides close in.
               for (blockW = 0; blockW < h; blockW += 4) {
                  g.fillRect(0, blockW, transitionStep, 4);
                  blockW += 4;
                  g.fillRect(w - transitionStep, blockW, transitionStep, 4);
               }

               transitionStep += 20;
               if (transitionStep > w) {
                  transitionRunning = false;
                  waitingScript.onCallback(0, 0, null);
               }
               break;
            case 9:
            case 11:
               if (transitionStep <= fadeLimit >> 1) {
                  int[] pixels = fxPoints;
                  int pixelCount = pixels.length;

                  for (int i = 0; i < pixelCount; ++i) {
                     pixels[i] &= 16777215;
                     // The alpha byte is transitionStep * anchorY, so the overlay becomes more
                     // opaque each frame while the RGB bits kept by the mask stay as they are.
                     pixels[i] |= transitionStep * anchorY << 24;
                  }

                  ++transitionStep;
                  blockW = w >> 1;
                  blink = h >> 1;
                  // One buffer of w/2 by h/2 pixels, with row length blockW, is drawn into all
                  // four quadrants.
                  DrawUtil.drawRgb(g, pixels, 0, blockW, 0, 0, blockW, blink, true);
                  DrawUtil.drawRgb(g, pixels, 0, blockW, 0, blink, blockW, blink, true);
                  DrawUtil.drawRgb(g, pixels, 0, blockW, blockW, 0, blockW, blink, true);
                  DrawUtil.drawRgb(g, pixels, 0, blockW, blockW, blink, blockW, blink, true);
               } else if (fadeHoldBlack) {
                  fadeHeldBlack = true;
                  fxPoints = null;
                  transitionRunning = false;
                  g.setColor(0);
                  g.fillRect(0, 0, w, h);
               } else {
                  g.setColor(16777215);
                  g.fillRect(0, 0, w, h);
                  fxPoints = null;
                  transitionRunning = false;
                  waitingScript.onCallback(0, 0, null);
               }
               break;
            case 10:
               if (transitionStep <= fadeLimit >> 1) {
                  int[] pixels = fxPoints;
                  int pixelCount = pixels.length;

                  for (int i = 0; i < pixelCount; ++i) {
                     pixels[i] &= 16777215;
                     // The reverse of cases 9 and 11: the alpha byte starts at 255 and drops by
                     // anchorY per frame.
                     pixels[i] |= 255 - transitionStep * anchorY << 24;
                  }

                  ++transitionStep;
                  blockW = w >> 1;
                  blink = h >> 1;
                  DrawUtil.drawRgb(g, pixels, 0, blockW, 0, 0, blockW, blink, true);
                  DrawUtil.drawRgb(g, pixels, 0, blockW, 0, blink, blockW, blink, true);
                  DrawUtil.drawRgb(g, pixels, 0, blockW, blockW, 0, blockW, blink, true);
                  DrawUtil.drawRgb(g, pixels, 0, blockW, blockW, blink, blockW, blink, true);
               } else {
                  // In mode 3 the buffer is kept and refilled with one fixed packed value instead
                  // of being released, so fxPoints stays non-null afterwards.
                  if (currentMode == 3) {
                     int[] pixels = fxPoints;
                     int pixelCount = pixels.length;

                     for (int i = 0; i < pixelCount; ++i) {
                        pixels[i] = -1939981902;
                     }
                  } else {
                     fxPoints = null;
                  }

                  transitionRunning = false;
                  waitingScript.onCallback(0, 0, null);
               }
               break;
            case 107:
               int alpha = transitionStep;
               g.setColor(0);

               for (int seg = 0; seg < 8; ++seg) {
                  // There are 8 sectors 45 degrees apart, and they shrink as transitionStep counts
                  // down to 0. This case alone checks waitingScript for null.
                  g.fillArc(-40, -40, 320, 400, alpha, transitionStep);
                  alpha += 45;
               }

               --transitionStep;
               if (transitionStep <= 0) {
                  transitionRunning = false;
                  if (waitingScript != null) {
                     waitingScript.onCallback(0, 0, null);
                  }
               }
         }
      }

   }

   // Runs triangles around the screen border towards the first party member.
   private void paintOrbit(Graphics g) {
      if (GameState.getInstance().bossSlots[0] != null && GameState.getInstance().bossSlots[0].state == 7) {
         int perimeter = (Screen.width << 1) + (Screen.height << 1);
         if (starPositions == null) {
            starPositions = new int[10];
            // Ten triangles are spread evenly along the border. They keep their positions between
            // frames because the array is created only once.
            int spacing = perimeter / 10;

            for (int i = 0; i < 10; ++i) {
               starPositions[i] = spacing * i;
            }
         }

         int n = starPositions.length;

         for (int i = 0; i < n; ++i) {
            starPositions[i] += 40;
            // The position wraps only when it is strictly greater, and perimeterPoint(perimeter)
            // maps back to the top-left corner.
            if (starPositions[i] > perimeter) {
               starPositions[i] -= perimeter;
            }

            int head = this.perimeterPoint(starPositions[i]);
            int headX = head >> 16 & '\uffff';
            int headY = head & '\uffff';
            int tailPosition = starPositions[i] - 30;
            if (tailPosition < 0) {
               tailPosition += perimeter;
            }

            int tailOffset = this.perimeterPoint(tailPosition);
            int originX = GameState.getInstance().bossSlots[0].posX - viewX;
            int originY = GameState.getInstance().bossSlots[0].posY - viewY;
            g.setColor(16776960);
            // Each triangle joins a head point, a tail point 30 units behind it on the border, and
            // the first party member's screen position.
            g.fillTriangle(headX, headY, tailOffset >> 16 & '\uffff', tailOffset & '\uffff', originX, originY);
         }
      }

   }

   private void handleScrollTextKey(int code) {
      if (code == -7) {
         introActive = false;
         waitingScript.unlock();
      }

   }

   private void paintScrollingText(Graphics g) {
      DrawUtil.fillBackground(g, 0);
      int maxWidth = Screen.width - 40;
      g.setClip(20, 20, maxWidth, Screen.height - 40);
      int drawY = 20 - scrollOffset;
      int nextIndex = 0;
      // Each textSpans entry is packed as length << 16 | start and marks one coloured span.
      // The next entry is read as soon as a span ends, so the array needs one entry past the last
      // span. lineLengths likewise needs an entry for every line the text reaches.
      int nextLength = textSpans[nextIndex];
      int colorStart = nextLength & '\uffff';
      int colorLength = nextLength >> 16;
      int totalChars = textChars.length;
      int capacity = 0;
      int colorIndex = 0;
      int lineCapacity = lineLengths[colorIndex];
      int currentWidth = 0;
      int drawX = 20;

      label36:
      for (int i = 0; i < totalChars; ++i) {
         while (true) {
            if (lineCapacity != 0) {
               if (i == colorStart) {
                  g.setColor(spanColors[nextIndex]);
               }

               char ch = textChars[i];
               int charWidth = textRenderer.getCharWidth(ch);
               if (currentWidth + charWidth > maxWidth) {
                  // Lines are 21 pixels apart. A character that would overflow maxWidth starts a
                  // new line before it is drawn.
                  drawY += 21;
                  drawX = 20;
                  currentWidth = charWidth;
               } else {
                  currentWidth += charWidth;
               }

               textRenderer.drawGlyph(g, ch, drawX, drawY);
               drawX += charWidth;
               if (i >= totalChars - 1) {
                  break label36;
               }

               if (i + 1 == colorStart + colorLength) {
                  ++nextIndex;
                  nextLength = textSpans[nextIndex];
                  // Text after a coloured span goes back to white until the next span starts.
                  g.setColor(16777215);
                  colorStart = nextLength & '\uffff';
                  colorLength = nextLength >> 16;
               }

               ++capacity;
               if (capacity == lineCapacity) {
                  capacity = 0;
                  ++colorIndex;
                  lineCapacity = lineLengths[colorIndex];
                  drawY += 21;
                  drawX = 20;
                  currentWidth = 0;
               }
               break;
            }

            // This point is reached only when lineCapacity is 0, meaning an empty line. It moves
            // down one line and reads the next length without using up a character.
            drawY += 21;
            ++colorIndex;
            lineCapacity = lineLengths[colorIndex];
            drawX = 20;
         }
      }

      int totalHeight = drawY - (20 - scrollOffset);
      // The text scrolls 3 pixels per frame. It ends once the offset reaches the total drawn
      // height, and then waitingScript is unlocked.
      scrollOffset += 3;
      if (scrollOffset >= totalHeight) {
         introActive = false;
         scrollOffset = 0;
         waitingScript.unlock();
      }

      g.setClip(0, 0, Screen.width, Screen.height);
      g.setColor(16777215);
      // Anchor 40 is Graphics.BOTTOM | RIGHT, which pins the label to the bottom-right corner.
      // handlePointerExit tests the matching 75x26 area there.
      textRenderer.drawAlignedString(g, "\u8df3\u8fc7", Screen.width, Screen.height, 40);
   }

   private void handleSwordLessonKey(int code) {
      if (code == -5 || code == 53) {
         switch (swordLessonStep) {
            case 0:
               messageBox.close();
               int[] colorsLength = new int[]{34, 4};
               int[] textColors = new int[]{16777215, 16711680};
               messageBox.showColoredText("\u98de\u5251\u5171\u6709\u516b\u628a\uff0c\u53ef\u4ee5\u901a\u8fc7\u5267\u60c5\u6216\u8005\u8d2d\u4e70\u83b7\u5f97\uff0c\u51d1\u9f50\u516b\u628a\u98de\u5251\u53ef\u83b7\u5f97\u4e0a\u53e4\u795e\u5251-\u6c90\u5929\u795e\u5251".toCharArray(), colorsLength, textColors);
               // The message spans pair with the colours by index. Scene 9 opened here is closed
               // in step 1, so the two calls stay paired.
               Game.hero.addItem((short) 9);
               loadItemInfo(1, 0);
               swordLessonStep = 1;
               break;
            case 1:
               Game.hero.removeItem((short) 9);
               refreshItemInfo();
               messageBox.close();
               // Step 1 gives the message box callback back to this screen and turns input back
               // on.
               messageBox.callback = this;
               swordGuideActive = false;
               canInput = true;
         }
      }

   }

   private void paintBursts(Graphics g) {
      if (fxBursts != null) {
         // animTicks is not reset here, so it must be below 10 when a new set of bursts starts, or
         // the bursts end at once.
         animTicks += 1;
         if (animTicks >= 10) {
            if (waitingScript != null && waitingScript.opcode == 53) {
               waitingScript.onCallback(phase, pageSegmentChar, null);
            }

            fxBursts = null;
         } else {
            for (int i = 0; i < fxBursts.length; ++i) {
               fxBursts[i].drawIfVisible(g, viewX, viewY);
               fxBursts[i].update();
            }
         }
      }

   }

   private void handleGameOverKey(int code) {
      if (code == -7) {
         Game.setVar("GAMEOVER", 1);
      }

   }

   // Stores a packed key event in the ring buffer.
   private synchronized void logEvent(int event, int code) {
      // The key code goes in the high 16 bits, so negative codes fill the top half. For example,
      // logEvent(-7, 0) stores 0xFFF90000, and a reader must shift right with sign (>> 16) to get
      // -7 back. The method is synchronized so that every writer of eventTail stays consistent.
      // Nothing checks for a full buffer, so the oldest entry is overwritten.
      eventQueue[eventTail] = event << 16 | code;
      ++eventTail;
      if (eventTail >= eventQueue.length) {
         eventTail = 0;
      }

   }

   private void paintEffect(Graphics g) {
      if (effectAnim != null) {
         effectAnim.drawIfVisible(g, viewX, viewY);
         if (effectAnim.isLastFrame()) {
            if (waitingScript != null) {
               waitingScript.onCallback(active ? 1 : 0, pageSegmentChar, waitingScript);
            }

            // With effectOnce the effect plays once and is released. Without it, it loops, and
            // waitingScript is notified every time it finishes.
            if (effectOnce) {
               effectAnim = null;
               effectOnce = false;
            } else {
               effectAnim.reset();
            }
         } else {
            effectAnim.update();
         }
      }

   }

   private void handleIntroKey(int code) {
      // Skipping works only after introTicks passes fadeLimit, so the fade cannot be cut short.
      if ((code == -5 || code == 53) && introTicks > fadeLimit) {
         introMode = false;
         introImage = null;
         fxPoints = null;
         waitingScript.resetSubScript();
         waitingScript.step();
      }

   }

   private void handlePointerMenu(int x, int y) {
      int menuX = Screen.width - (softKeyIcons.getWidth() >> 1) - 20;
      int menuY = 10;
      int w = softKeyIcons.getWidth() >> 1;
      int h = softKeyIcons.getHeight();
      // The two buttons are each half of softKeyIcons' width. When layoutIndex is 1 the first
      // button sits below the second; otherwise it sits to the left. The first button is tested
      // first.
      if (GameCanvas.layoutIndex == 1) {
         menuY = 10 + softKeyIcons.getHeight();
         menuX = Screen.width - (softKeyIcons.getWidth() >> 1) - 20;
      } else {
         menuX -= softKeyIcons.getWidth() >> 1;
      }

      if (Game.hitTest(x, y, menuX, menuY, w, h)) {
         logEvent(-7, 0);
      } else if (Game.hitTest(x, y, Screen.width - (softKeyIcons.getWidth() >> 1) - 20, 10, w, h)) {
         logEvent(-6, 0);
      }

   }

   private void paintTrail(Graphics g) {
      if (trailActive) {
         int[] pos = trailPositions;
         int count = pos.length;

         for (int i = 0; i < count; ++i) {
            int drawX = (pos[i] >> 16 & '\uffff') - viewX;
            // Trail points are world coordinates packed as x << 16 | y. The trail stops after one
            // pass through the trailType sequence.
            int drawY = (pos[i] & '\uffff') - viewY;
            if (drawX > 0 || drawY > 0) {
               trailSprite.frames.draw(g, trailType, trailFrame, drawX, drawY, trailSprite);
            }
         }

         ++trailFrame;
         if (trailFrame >= trailSprite.frames.getFrameCount(trailType)) {
            trailFrame = 0;
            trailActive = false;
         }
      }

   }

   // Maps a distance along the screen border (clockwise from the top-left corner) to a packed x << 16 | y point.
   private int perimeterPoint(int distance) {
      // Four edges in clockwise order: top, right, bottom, then left. For example, on a 240x320
      // screen (perimeter 1120), distance 300 gives (240, 60) and distance 600 gives (200, 320).
      // The left edge returns only y = 1120 - distance, with x = 0.
      return distance < Screen.width ? distance << 16 | 0 : (distance < Screen.width + Screen.height ? Screen.width << 16 | distance - Screen.width : (distance < (Screen.width << 1) + Screen.height ? (Screen.width << 1) + Screen.height - distance << 16 | Screen.height : (Screen.width << 1) + (Screen.height << 1) - distance));
   }

   private void handlePointerExit(int x, int y) {
      if (Game.hitTest(x, y, Screen.width - 75, Screen.height - 26, 75, 26)) {
         logEvent(-7, 0);
      }

   }

   private void paintArrows(Graphics g) {
      if (arrowsActive) {
         int[] arrowStep = new int[]{3, -3, 1, -1};
         // The offsets 3, -3, 1, -1 are used one per frame. Movement is horizontal unless facing
         // is 0 or 1. The translation stays on g for everything drawn after it in the frame.
         if (arrowIndex > 3) {
            arrowsActive = false;
         } else if (Game.hero.direction != 0 && Game.hero.direction != 1) {
            g.translate(arrowStep[arrowIndex], 0);
            ++arrowIndex;
         } else {
            int step = arrowStep[arrowIndex];
            g.translate(0, arrowStep[arrowIndex]);
            ++arrowIndex;
         }
      }

   }

   private void advanceScript(int keyCode) {
      switch (keyCode) {
         case -5:
         case 53:
            if (!scriptDone) {
               // '$' separates pages. One press extends scriptLen to the next '$' or to the last
               // character. A press while standing on a '$' moves past it to the next page.
               int pos = scriptPos + scriptLen;
               // Reaching the last character finishes the script and sets its alpha to fully
               // opaque.
               if (pos == scriptChars.length - 1) {
                  scriptDone = true;
                  scriptAlpha = 255;
               } else if (scriptChars[pos] != '$') {
                  int len = scriptChars.length;

                  while (pos < len) {
                     if (scriptChars[pos] != '$' && pos != len - 1) {
                        ++pos;
                     } else {
                        scriptLen = pos - scriptPos;
                        break;
                     }
                  }
               } else {
                  scriptPos += scriptLen + 1;
                  scriptLen = 0;
                  if (scriptPos >= scriptChars.length) {
                     scriptDone = true;
                     scriptAlpha = 255;
                  }
               }
            }
      }

   }

   private final void handlePointerSelect(int x, int y) {
      if (Game.hitTest(x, y, 0, 0, Screen.width, Screen.height)) {
         logEvent(-5, 0);
      }

   }

   private void paintPortrait(Graphics g) {
      if (drawn) {
         int x = Game.hero.posX;
         int y = Game.hero.posY;
         // Only facing values 0 to 3 change the sequence; any other value keeps the previous one.
         // The animation plays once, then drawn is cleared.
         switch (Game.hero.direction) {
            case 0:
               joystickAnim.sequence = 0;
               break;
            case 1:
               joystickAnim.sequence = 1;
               break;
            case 2:
               joystickAnim.sequence = 2;
               break;
            case 3:
               joystickAnim.sequence = 3;
         }

         joystickAnim.posX = x;
         joystickAnim.posY = y;
         joystickAnim.drawIfVisible(g, this.viewX, this.viewY);
         joystickAnim.update();
         if (joystickAnim.isLastFrame()) {
            joystickAnim.reset();
            drawn = false;
         }
      }

   }

   private final void handleTaskListKey(int code) {
      if (code == -5 || code == 53) {
         switch (taskListStep) {
            case 0:
               messageBox.close();
               currentMenuItem = leftMenu[leftSelected];
               detailMode = true;
               messageBox.showMessage("\u5728\u5c0f\u5730\u56fe\u4e2d\u53ef\u4ee5\u67e5\u770b\u5f53\u524d\u4e3b\u7ebf\u4efb\u52a1\u5b8c\u6210\u7684\u4f4d\u7f6e");
               taskListStep = 1;
               break;
            case 1:
               messageBox.close();
               menuState = 5;
               enterPage();
               focusPage();
               messageBox.showMessage("\u901a\u8fc7\u65b9\u5411\u952e\u53ef\u4ee5\u79fb\u52a8\u5c0f\u5730\u56fe\u663e\u793a\u7684\u533a\u57df\uff0c\u5934\u50cf\u56fe\u6807\u662f\u60a8\u6240\u5728\u7684\u4f4d\u7f6e\uff0c\u53f9\u53f7\u56fe\u6807\u662f\u5b8c\u6210\u4e3b\u7ebf\u4efb\u52a1\u6240\u5728\u7684\u5730\u56fe\u4f4d\u7f6e");
               taskListStep = 2;
               break;
            case 2:
               messageBox.close();
               taskListShown = false;
               messageBox.callback = this;
               // waitingScript is notified once and then set to null, so later code on this screen sees
               // null.
               if (waitingScript != null) {
                  waitingScript.onCallback(0, 0, null);
                  waitingScript = null;
               }
         }
      }

   }

   private final void handlePointerButtons(int x, int y) {
      int rightButtonX = menuBaseX + 120;
      // The two 14x14 hit areas act like pressing left (-3) and right (-4).
      if (Game.hitTest(x, y, 107, 158, 14, 14)) {
         onKeyPressed(-3);
      } else if (Game.hitTest(x, y, rightButtonX, 158, 14, 14)) {
         onKeyPressed(-4);
      }

   }

   private void paintOverlay(Graphics g) {
      if (effectC != null) {
         // Four copies are placed at quarter and three-quarter offsets. For example, with a width
         // of 240 the x offsets are -60 and -180.
         effectC.drawSprite(g, -(Screen.width >> 2), -(Screen.height >> 2) + 50);
         effectC.drawSprite(g, -(Screen.width >> 2), -(Screen.height >> 2) * 3 + 50);
         effectC.drawSprite(g, -(Screen.width >> 2) * 3, -(Screen.height >> 2) + 50);
         effectC.drawSprite(g, -(Screen.width >> 2) * 3, -(Screen.height >> 2) * 3 + 50);
         effectC.update();
         if (effectC.isLastFrame()) {
            effectC = null;
         }
      }

   }

   private final void handleBagLessonKey(int code) {
      if (code == -5 || code == 53) {
         messageBox.close();
         menuVisible = false;
         bagLessonDone = true;
         bagLessonOn = false;
         messageBox.callback = this;
         messageBox.offsetY = 0;
      }

   }

   private final void handlePointerButton(int x, int y) {
      int width = buttonImage.getWidth();
      int height = buttonImage.getHeight();
      if (Game.hitTest(x, y, Screen.width - buttonImage.getWidth() - 10, 10, width, height)) {
         logEvent(-7, 0);
      }

   }

   private void paintPlayerMarker(Graphics g) {
      if (hasPlayerMarker && world.bossSlots[0] != null) {
         int x = world.bossSlots[0].posX - viewX;
         int y = world.bossSlots[0].posY - 30 - viewY;
         int width;
         // Frames 0 to 3 draw three nested bars whose widths come from arrowOffsets. Frame 4 draws
         // a 2-pixel line and unpauses the party member. After that nothing is drawn, but
         // markerFrame keeps counting.
         if (markerFrame == 0 || markerFrame == 1 || markerFrame == 2 || markerFrame == 3) {
            width = arrowOffsets[markerFrame][0];
            g.setColor(8984834);
            g.fillRect(x - (width >> 1), y, width, Screen.height);
            g.setColor(16724231);
            g.fillRect(x - (width >> 1) + arrowOffsets[markerFrame][1], y, width - (arrowOffsets[markerFrame][1] << 1), Screen.height);
            g.setColor(8984834);
            g.fillRect(x - (width >> 1) + arrowOffsets[markerFrame][2], y, width - (arrowOffsets[markerFrame][2] << 1), Screen.height);
         } else if (markerFrame == 4) {
            g.setColor(16724231);
            x--;
            g.fillRect(x, y, 2, Screen.height);
            world.bossSlots[0].halted = false;
         }

         ++markerFrame;
      }

   }

   private final void handleTreasureLessonKey(int code) {
      if (code == -5 || code == 53) {
         switch (treasureLessonStep) {
            case 0:
               messageBox.close();
               treasureLessonOn = false;
               treasureLessonDone = true;
               menuVisible = false;
               messageBox.callback = this;
               messageBox.offsetY = 0;
         }
      }

   }

   private final void handlePointerIgnored(int x, int y) {
   }
    /**
     * 法宝升级、补气石引导、神器装备流程以及物品详情面板的绘制与按键处理。
     */

  private void drawChatLine(Graphics g) {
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

   private final void handleRechargeLessonKey(int keyCode) {
      switch(rechargeLessonStep) {

          case 0:
              if (keyCode == -5 || keyCode == 53) {
                  messageBox.close();
                  rechargeLessonStep = 1;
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
                  rechargeLessonStep = 2;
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
                  rechargeLessonStep = 3;
                  focusCol = 4;
                  focusRow = -1;
                  // 找补气石
                  int stoneIndex = 0;
                  for (int i = 0, n = bagItems.length; i < n; i++) {
                      if (bagItems[i].getTemplateId() == 125) {
                          stoneIndex = i;
                          break;
                      }
                  }
                  // 超出一页时滚动列表
                  if (stoneIndex >= bagPageRows) {
                      bagScroll = stoneIndex - bagPageRows + 1;
                      stoneIndex -= bagScroll;
                  }
                  focusRow = stoneIndex;
                  refreshItemInfo();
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
                  rechargeLessonStep = 4;
              }
              break;
          case 4:
              if (keyCode == -5 || keyCode == 53) {
                  messageBox.close();
                  runTipAction();
                  messageBox.showPlainMessage(
                          "补气石使用完毕，返回到装备法宝处，可查看现有法宝状态".toCharArray());
                  rechargeLessonStep = 5;
              }
              break;
          case 5:
              if (keyCode == -5 || keyCode == 53) {
                  messageBox.close();
                  refreshSkillIndex();
                  rechargeGuideActive = false;
                  // This flag is static, so completing the guide is shared by every screen
                  // instance.
                  rechargeLessonDone = true;
                  messageBox.callback = this;
                  messageBox.offsetY = 0;
              }
              break;
          default:
              break;
      }
   }

    private final void loadItemInfo(int col, int row) {
        this.showDetail = false;
        Hero hero = Game.hero;

        short itemId = -1;
        switch (col) {
        case 0:
            itemId = artifactIds[row];
            break;
        case 1:
            // In tabs 1 to 3, row 0 is a fixed template id, and row n reads element n - 1 of that
            // tab's array.
            itemId = row == 0 ? 9 : swordIds[row - 1];
            break;
        case 2:
            itemId = row == 0 ? 16 : armorIds[row - 1];
            break;
        case 3:
            itemId = row == 0 ? MAX_SPIRIT_ID : treasureIds[row - 1];
            break;
        case 4: {
            // bagScroll is the list scroll offset, so the slot is the absolute index in
            // bagItems.
            int slot = this.bagScroll + row;
            Item bagItem = null;
            if (bagItems != null && slot < bagItems.length) {
                bagItem = bagItems[slot];
            }
            if (bagItem == null) {
                this.selectedItem = null;
            } else {
                itemId = bagItem.getTemplateId();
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

        Item item = hero.getItem(itemId);
        this.selectedItem = item;
        if (item == null) {
            this.showDetail = true;
            return;
        }

        int type = item.getType();
        switch (type) {
        case 1:
        case 2: {
            int[] values = item.computeStats(item.level);

            this.detailOffset = -10;

            StringBuffer nameText = new StringBuffer();

            this.stringTable.appendTo((short) 154, nameText);
            nameText.append(':').append(item.template.name);
            this.effectName = nameText.toString().toCharArray();

            StringBuffer statText = new StringBuffer();

            if (type == 1) {
                statText.append(this.attackPrefix);
                statText.append(values[0]);
            } else {
                statText.append(this.defensePrefix);
                statText.append(values[1]);
            }
            this.effectDesc = statText.toString().toCharArray();
            this.showDetail = true;
            break;
        }
        case 3:
        case 4: {
            StringBuffer durabilityText = new StringBuffer();
            // For type 4 only effectName is rewritten; effectDesc and itemStateText keep their
            // previous contents.
            if (type == 4) {
                this.stringTable.appendTo((short) 151, durabilityText);
            } else {
                this.stringTable.appendTo((short) 152, durabilityText);
            }
            durabilityText.append(':').append(item.durability).append('/').append(500);
            this.effectName = durabilityText.toString().toCharArray();

            if (type == 3) {
                StringBuffer strengthText = new StringBuffer();
                this.stringTable.appendTo((short) 153, strengthText);
                strengthText.append(':');
                // Durability is shown out of 500. 0 gives 0%, 1 to 199 gives 30%, 200 to 399 gives
                // 50%, and 400 or more gives 100%. The state text uses the same bands.
                if (item.durability == 0) {
                    strengthText.append(0);
                } else if (item.durability < 200) {
                    strengthText.append(30);
                } else if (item.durability < 400) {
                    strengthText.append(50);
                } else {
                    strengthText.append(100);
                }
                strengthText.append('%');
                this.effectDesc = strengthText.toString().toCharArray();

                StringBuffer stateText = new StringBuffer();
                stateText.append("状态:");
                if (item.durability == 0) {
                    stateText.append("休眠");
                } else if (item.durability < 200) {
                    stateText.append("疲倦");
                } else if (item.durability < 400) {
                    stateText.append("一般");
                } else {
                    stateText.append("全盛");
                }
                this.itemStateText = stateText.toString().toCharArray();
            }
            this.showDetail = true;
            break;
        }
        default:
            if (item.isStackable()) {
                // Type 7 gets a fixed label instead of its own description.
                if (item.getType() == 7) {
                    this.effectName = "任务物品".toCharArray();
                    this.showDetail = true;
                    return;
                }
                this.effectName = item.describe().toCharArray();
                // An empty description falls back to the template text.
                if (this.effectName == null || this.effectName.length == 0) {
                    this.effectName = item.template.description;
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
    int count = this.numberCount;
    if (count != 0) {
      // Entries form a linked list through nextNumber, starting at numberHead and ending at
      // a negative index.
      for (int i = this.numberHead; i >= 0; i = this.nextNumber[i]) {
        int age = this.numberAge[i];

        BaseSprite sprite = this.numberSprites[i];
        int hpx = sprite.posX - this.viewX;
        int off = this.digitOffsets[i];
        byte digits = this.digitCounts[i];
        if (this.numberLarge[i]) {
          int py = sprite.posY - this.numberRise[i] - this.largeDigitHeader.getHeight()
              - this.largeDigitImage.getHeight() - this.viewY + 0;

          g.drawImage(this.largeDigitHeader, hpx - (this.largeDigitHeader.getWidth() >> 1), py, 0);
          // Digits are drawn right to left, so the first byte at off is the rightmost digit. Each
          // digit is cut from a strip at digit * 25. Example with 3 digits: the first x is hpx +
          // 12, then hpx - 10, then hpx - 32, because a step of 22 overlaps 3 px.
          int px = (digits * 25 >> 1) + hpx;
          px -= 25;
          int digitY = py + this.largeDigitHeader.getHeight();
          for (int digit = 0; digit < digits; digit++) {
            DrawUtil.drawRegion(g, this.largeDigitImage, px, digitY, this.numberDigits[off + digit] * 25, 0, 25,
                this.largeDigitImage.getHeight());
            px -= 22;
          }
          continue;
        }

        int py = sprite.posY - this.numberRise[i] - this.viewY - age + 0;
        // Small digits use 17 px cells stepped by 15 px. Their height is also lifted by the
        // entry's numberAge value.
        int px = (digits * 17 >> 1) + hpx;
        px -= 17;

        for (int digit = 0; digit < digits; digit++) {
          DrawUtil.drawRegion(g, this.smallDigitImage, px, py, this.numberDigits[off + digit] * 17, 0, 17, 17);
          px -= 15;
        }
      }
    }
  }

  private void drawPanel(Graphics g) {
    if (!this.talkPanelShown)
      return;
    /** 初始化 */
    dirty = false;

    int textY = Screen.height - 77 + 26;
    int wrapX = Screen.width - 40 + 20;
    /** 剧本框绘制位置 */
    int panelTop = Screen.height - 84 + 10;

    if (this.portraitAnimId > 0) {
      this.portraitSprite.posY = panelTop - this.portraitLift;
      this.portraitSprite.posX = this.portraitX;
      this.portraitSprite.drawIfVisible(g, 0, 0);
    }
    int tx, ty;
    /** 绘制分割线 */
    g.setColor(0);
    g.drawLine(0, panelTop, Screen.width, panelTop);
    itemMsgEx: {
      int dividerX = 0;
      for (int i = 0; i < 6; i++) {
        /** 绘制分隔象素 */
        g.drawImage(this.dividerImage, dividerX + 10, panelTop, 0);
        dividerX += this.dividerImage.getWidth();
      }
    }
    /** 绘制左右两侧背景（右侧为镜像） */
    g.drawImage(this.panelSideImage, 0, panelTop, 0);
    // Transform 2 is the MIDP mirror transform.
    DrawUtil.drawRegion(g, this.panelSideImage, 0, 0, this.panelSideImage.getWidth(), this.panelSideImage.getHeight(), 2,
        Screen.width - this.panelSideImage.getWidth(), panelTop, 0);
    tx = 3;
    int plateSpan = this.namePlateImage.getWidth() << 1;
    if (this.portraitOnRight)
      if (this.portraitAnimId > 0) {
        tx = Screen.width - this.namePlateImage.getWidth();
      }

    ty = panelTop - this.namePlateImage.getHeight() + (8 / 4);
    g.drawImage(this.namePlateImage, tx, ty, 0);

    g.setColor(0xffffff);
    // The hint is centred over twice the header width, then shifted left by half a header width.
    tx = ((plateSpan - this.textRenderer.measureText(this.speakerName)) >> 1) + tx;
    this.textRenderer.drawCharsAt(
        g,
        this.speakerName,
        0, this.speakerName.length,
        tx - (this.namePlateImage.getWidth() >> 1),
        ty + 8);
    /** 展开动画 */
    if (this.talkPanelWidth >= Screen.width)
      this.talkPanelOpening = false;
    else {
      // The panel opens 200 px per frame up to the screen width. On a 240 px screen that takes two
      // frames, and talkPanelOpening is cleared on the third.
      this.talkPanelWidth += 200;
      if (this.talkPanelWidth > Screen.width)
        this.talkPanelWidth = Screen.width;
      if (this.portraitOnRight)
        this.portraitX += 24;
      else
        this.portraitX -= 24;
    }
    int segment = this.pageSegment;
    int segmentChar = this.pageSegmentChar;
    tx = 20;
    // White segments are drawn dark and all others red, each with a light outline.
    int color = this.spanColors[segment] == (0xffffff) ? 0x403744 : 0xf8382f;

    /** 逐字打印两行文本：高16位为起始位置，低7位为长度，0x80为换行标志 */
    int segmentStart = this.textSpans[segment] >> 16;
    int segmentLength = this.textSpans[segment] & 0x7f;
    boolean lineBreak = (this.textSpans[segment] & 0x80) != 0;
    int len = this.textSpans.length;
    // At most two lines of 22 px are drawn, wrapping at Screen.width - 20. Where the text stops is
    // kept in nextSegment and nextSegmentChar.
    for (int line = 0; line < 2;) {
      char ch = this.talkText[segmentStart + segmentChar];
      int charWidth = this.textRenderer.getCharWidth(ch);
      if (tx + charWidth > wrapX) {
        tx = 20;
        textY += 22;
        line += 1;
        if (line >= 2)
          break;
      }

      this.textRenderer.drawOutlinedGlyph(g, ch, tx, textY, color, 0xfffae8);

      tx += charWidth;

      segmentChar += 1;
      if (segmentChar >= segmentLength) {
        segmentChar = 0;
        if (lineBreak) {
          tx = 20;
          textY += 22;
          line += 1;
        }
        if (++segment < len) {
          segmentStart = this.textSpans[segment] >> 16;
          segmentLength = this.textSpans[segment] & 0x7f;
          lineBreak = (this.textSpans[segment] & 0x80) != 0;
          color = this.spanColors[segment] == (0xffffff) ? 0x403744 : 0xf8382f;
        } else {
          break;
        }
      }
    }

    this.nextSegment = segment;
    this.nextSegmentChar = segmentChar;
    // The follow-on animation plays only while text segments remain.
    if (this.nextSegment < len) {
      this.moreTextSprite.drawIfVisible(g, 0, 0);

      this.moreTextSprite.step();
    }
  }

  /**
   * Returns true when the key was consumed by the current step, false for steps without handling.
   */
  private final boolean handleEquipKey(int keyCode) {
    boolean consumed = true;
    Hero hero = Game.hero;
    switch (this.equipStep) {
    case 1: {
      if (keyCode == -5 || keyCode == 53) {
        this.messageBox.close();
        this.menuVisible = false;
        equipStep = 12;
        // The running script is parked in parkedScript while lessonScript plays. Step 6 puts it back
        // and clears the field, so the two steps must pair.
        parkedScript = Game.script;
        Game.script = this.lessonScript;
        this.messageBox.callback = this;
      }
      break;
    }
    case 2: {
      // Only the '9' key (57) is accepted here. Any other key returns false so the caller can
      // handle it.
      if (keyCode == 57) {
        Game.hero.rage = 0;
        rageIconBlinking = false;
        messageBox.close();
        hero.startAttackAction();
        messageBox.callback = null;
        equipStep = 20;
      } else
        consumed = false;

      break;
    }
    case 3: {
      if (keyCode == -5 || keyCode == 53) {
        messageBox.close();
        equipStep = 4;
        hero.rage = 100;
        showRageRestoredHint();
      }
      break;
    }

    case 5: {
      if (keyCode == -5 || keyCode == 53) {
        equipStep = 6;
        messageBox.close();
        // Three of item 127 are added before the tip is shown, so the tip refers to stock the hero
        // already holds.
        Game.hero.addItems((short) 127, 3);
        Frame skillItem = Game.getFrame((short) 127);
        messageBox.showItemTip(true, skillItem, 1, 3);
      }
      break;
    }
    case 6: {
      if (keyCode == -5 || keyCode == 53) {
        equipStep = 7;
        messageBox.close();
        equipLessonDone = true;
        bossPending = false;
        messageBox.callback = this;
        Game.script = this.parkedScript;
        this.parkedScript = null;
      }
      break;
    }

    case 10: {
      if (keyCode == -5 || keyCode == 53) {
        messageBox.close();
        showWeaponTeaching();
        equipStep = 5;
        // This step reports the key as not consumed even after acting.
        consumed = false;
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
        consumed = false;

    }
    return consumed;
  }

  private void drawHeroMark(Graphics g) {
    if (this.heroMarkShown) {
      this.heroMark.posX = Game.hero.posX;
      // The mark sits 40 px below the hero and disappears after its last frame.
      this.heroMark.posY = Game.hero.posY + 40;
      this.heroMark.drawIfVisible(g, this.viewX, this.viewY);
      this.heroMark.advanceTick();
      if (this.heroMark.isLastFrame()) {
        this.heroMarkShown = false;
      }

    }
  }

    private final char[] getLabel(int index) {
        char[] label;
        switch (index) {
        case 0:
            label = this.saveLabel;
            break;
        case 1:
            label = this.loadLabel;
            break;
        case 2:
            label = this.musicLabel;
            break;
        case 3:
            label = this.helpLabel;
            break;
        case 4:
            label = this.mainMenuLabel;
            break;
        default:
            // Indexes outside 0 to 4 return null.
            label = null;
            break;
        }
        return label;
    }

  private final void handleMenuPageKey(int keyCode) {
    // the skill lesson (skillLessonOn) locks the menu: only confirm goes on, as on its page
    if (this.skillLessonOn && keyCode != -5 && keyCode != 53 && keyCode != -6) {
      return;
    }
    if (!this.focusInPage) {
      handleTabBarKey(keyCode);
    } else {
      dispatchMode(keyCode);
    }
  }

  private void drawBoardText(Graphics g) {
    if (this.board != null) {
      g.setColor(this.board.color);
      g.setFont(BitmapFont.deviceFont);
      int len = this.board.lineRanges.length;
      int x = Screen.width >> 1;
      int y = Screen.height >> 1;
      int dy = 0;
      // lineRanges holds pairs of start and length. Anchor 33 is HCENTER | TOP.
      for (int i = 0; i < len; i += 2) {
        g.drawChars(this.board.chars, this.board.lineRanges[i],
            this.board.lineRanges[i + 1],
            x,
            y + dy,
            33);
        dy += BitmapFont.deviceFont.getHeight();
      }
      g.setFont(BitmapFont.deviceFont);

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
      handleEquipPageKey(keyCode);
      break;
    }
    case 2: {
      handleUpgradeKey(keyCode);
      break;
    }
    case 3: {
      handleSkillsPageKey(keyCode);
      break;
    }
    case 4: {
      handleMissionsPageKey(keyCode);
      break;
    }
    case 5: {
      handleMinimapKey(keyCode);
      break;
    }
    case 6: {
      handleSystemPageKey(keyCode);
      break;
    }
    default:
      break;
    }
  }

  private void drawOverlay(Graphics g) {
      if (overlayVisible) {
        g.setColor(this.overlayColor);
        g.fillRect(0, 0, Screen.width, Screen.height);
      }
  }

/**
 * Keys are read only while upgradeResultSprite.sequence is 0; sequences 1 and 2 play the success
 * and failure results and swallow all input. Keys -6, -5 and the '5' key (53) confirm; the other
 * negative codes are paired with '6', '4', '8' and '2'.
 */
private final void handleUpgradeKey(int keyCode) {
    switch (this.upgradeResultSprite.sequence) {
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
        if (onBottomRow) {
            onBottomRow = false;
            refreshUpgrade();
            return;
        }
        focusInPage = false;
        upgradeStone = null;
        stoneSlot = 0;
        upgradeGains = null;
        upgradeItem = null;
        highlightIndex = -1;
        upgradeItemIndex = 0;
        onSecondRow = false;
        return;
    case -6:
    case -5:
    case 53:
        if (!onBottomRow) {
            highlightIndex = upgradeItemIndex;
            itemListOpen = onSecondRow;
            if (upgradeItem == null) {
                final char[] noItemTip = stringTable.get((short) 148);
                messageBox.showPlainMessage(noItemTip);
                return;
            }
            onBottomRow = true;
            updatePreview();
            return;
        }
        // The checks run in this order: max level, then no crafting item, then gold. The balance
        // is only touched after all three pass.
        if (!upgradable) {
            messageBox.showMessage("已经升到满级，无法再升级了");
            return;
        }
        if (upgradeStone == null) {
            final char[] insufficientTip = stringTable.get((short) 150);
            messageBox.showPlainMessage(insufficientTip);
            return;
        }
        // Cost is (level - 1) * 200, fixed at 1500 from level 8: level 1 costs 0, level 5 costs
        // 800, level 7 costs 1200. hero.totalDamage is the balance it is checked against and taken
        // from.
        cost = (upgradeItem.level - 1) * 200;
        if (upgradeItem.level >= 8) {
            cost = 1500;
        }
        Hero hero = Game.hero;
        if (hero.money < cost) {
            showNotEnoughMoney();
            return;
        }
        // With stoneSlot 0 the upgrade always succeeds. Otherwise it succeeds when random(1, 100) <=
        // successRates[level - 1], so level must be between 1 and successRates.length.
        if (stoneSlot != 0) {
            int baseRate = successRates[upgradeItem.level - 1];
            if (Game.random(1, 100) <= baseRate) {
                success = true;
            } else {
                success = false;
            }
        } else {
            success = true;
        }
        if (success) {
            upgradeResultSprite.sequence = 1;
        } else {
            upgradeResultSprite.sequence = 2;
        }
        upgradeResultSprite.reset();
        // The cost is taken on both success and failure.
        hero.money -= cost;
        return;
    case -4:
    case 54:
        if (onBottomRow) {
            if (stoneSlot < stoneIds.length - 1) {
                stoneSlot++;
                updatePreview();
            }
            return;
        }
        if (onSecondRow) {
            // upgradeItemIndex may reach the array length because index 0 is a fixed item and index n maps
            // to element n - 1.
            if (upgradeItemIndex < armorIds.length) {
                upgradeItemIndex++;
                refreshUpgrade();
            }
            return;
        }
        if (upgradeItemIndex < swordIds.length) {
            upgradeItemIndex++;
            refreshUpgrade();
        }
        return;
    case -3:
    case 52:
        if (onBottomRow) {
            if (stoneSlot > 0) {
                stoneSlot--;
                updatePreview();
            }
            return;
        }
        if (upgradeItemIndex > 0) {
            upgradeItemIndex--;
            refreshUpgrade();
        }
        return;
    case -2:
    case 56:
        if (!onBottomRow && !onSecondRow) {
            onSecondRow = true;
            // The lower row can hold fewer entries, so the index is clamped before moving down.
            if (upgradeItemIndex > armorIds.length) {
                upgradeItemIndex = armorIds.length;
            }
            refreshUpgrade();
        }
        return;
    case -1:
    case 50:
        if (!onSecondRow && !onBottomRow) {
            focusInPage = false;
            return;
        }
        if (!onBottomRow) {
            if (onSecondRow) {
                onSecondRow = false;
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
      if (onSecondRow) {
          if (index == 0) {
              // 0x10 and 9 are the same fixed row-0 ids used by loadItemInfo tabs 2 and 1.
              itemId = 0x10;
          } else {
              itemId = armorIds[index - 1];
          }
      } else if (index == 0) {
          itemId = 9;
      } else {
          itemId = swordIds[index - 1];
      }
      upgradeItem = Game.hero.getItem(itemId);
      // With no matching buff, upgradable and mainStatText keep their previous values.
      if (upgradeItem != null) {
          upgradable = upgradeItem.canLevelUp();
          StringBuffer statText = new StringBuffer();
          int values[] = upgradeItem.computeStats(upgradeItem.level);
          if (upgradeItem.getType() == 1) {
              statText.append(attackPrefix);
              statText.append(values[0]);
          } else {
              statText.append(defensePrefix);
              statText.append(values[1]);
          }
          mainStatText = statText.toString().toCharArray();
      }
  }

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
            int baseY = Screen.height - 72;
            Image upArrow;
            if (heldButton == 11) {
                upArrow = this.padArrowPressedImage;
            } else {
                upArrow = padArrowImage;
            }
            // One arrow image serves all four directions. This one is drawn untransformed above
            // the centre, and the others reuse it with transforms 3, 5 and 6 below, right and
            // left. Each arrow switches to padArrowPressedImage while its heldButton is set (11 up,
            // 13 down, 12 right, 10 left).
            graphics.drawImage(upArrow, centerX - (upArrow.getWidth() >> 1),
                    baseY - 42, 36);
            Image downArrow;
            if (heldButton == 13) {
                downArrow = this.padArrowPressedImage;
            } else {
                downArrow = padArrowImage;
            }
            DrawUtil.drawRegion(graphics, downArrow,
                    0, 0, downArrow.getWidth(), downArrow.getHeight(),
                    3, centerX - (downArrow.getWidth() >> 1), baseY + 42, 0);
            Image rightArrow;
            if (heldButton == 12) {
                rightArrow = this.padArrowPressedImage;
            } else {
                rightArrow = padArrowImage;
            }
            DrawUtil.drawRegion(
                    graphics, rightArrow, 0, 0,
                    rightArrow.getWidth(), rightArrow.getHeight(),
                    5, centerX + 42, baseY - (rightArrow.getWidth() >> 1), 0);
            Image leftArrow;
            if (heldButton == 10) {
                leftArrow = this.padArrowPressedImage;
            } else {
                leftArrow = padArrowImage;
            }
            DrawUtil.drawRegion(
                    graphics, leftArrow, 0, 0,
                    leftArrow.getWidth(), leftArrow.getHeight(),
                    6, centerX - 42, baseY - (leftArrow.getWidth() >> 1), 24);
            int fireX = Screen.width - 75 + offset;
            int fireY = Screen.height - 55;
            graphics.drawImage(fireIcon, fireX, fireY, 3);
            // fireGlow holds two frames side by side: the right half is shown while the fire
            // button has focus (14), the left half otherwise. Shifting by a quarter of the full
            // width centres the half-width frame on fireX.
            if (heldButton == 14) {
                DrawUtil.drawRegion(
                        graphics, fireGlow,
                        fireX - (fireGlow.getWidth() >> 2),
                        fireY - (fireGlow.getHeight() >> 1),
                        fireGlow.getWidth() >> 1, 0,
                        fireGlow.getWidth() >> 1, fireGlow.getHeight());
            } else {
                DrawUtil.drawRegion(
                        graphics, fireGlow,
                        fireX - (fireGlow.getWidth() >> 2),
                        fireY - (fireGlow.getHeight() >> 1),
                        0, 0,
                        fireGlow.getWidth() >> 1, fireGlow.getHeight());
            }
        }
    }

    public final void useTreasure(short itemId) {
        if (!artifactLessonDone && Game.hero.getItem(itemId) != null) {
            messageBox.callback = null;
            focusCol = 2;
            if (itemId != 16) {
                animOffset = 46;
                int length = armorIds.length;
                // Row 0 is kept for item 16, so a match at index i selects row i + 1, and
                // animOffset grows by 30 per row passed. A match at index 2 gives focusRow 3 and
                // animOffset 106. With no match, focusRow keeps its old value and animOffset ends
                // at 46 + 30 * length.
                for (int index = 0; index < length; index++) {
                    if (armorIds[index] == itemId) {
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
            refreshItemInfo();
            menuVisible = true;
            menuState = 1;
            refreshItemList();
            focusInPage = true;
            artifactLessonOn = true;
            artifactLessonStep = 0;
            pulseInset = 0;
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
                if (waitingScript != null) {
                    waitingScript.onCallback(0, 0, null);
                }
            case 7:
                if (waitingScript != null) {
                    waitingScript.onCallback(400, 0, null);
                }
                break;
            case 8:
                if (waitingScript != null) {
                    waitingScript.onCallback(400, 1, null);
                }
                break;
            case 12:
                if (waitingScript != null) {
                    waitingScript.onCallback(400, 0, null);
                }
                break;
            case 20:
                Game.gameMenu.dialog.onCallback(0, 0, null);
                break;
            case 109:
                this.showMessage("一代英杰|魂飞九天|英容犹在|韬韬不归！|杨小风战死于修仙界的这场异变之中！|正可谓：天地英雄！|生于大地，死后融于无垠苍穹！");
                break;
            case 110:
                if (waitingScript != null) {
                    waitingScript.onCallback(400, 0, null);
                }
                break;
        }
    }

    public void handleMapKey(int key) {
        // While a confirmation is pending, every key except confirmCode is ignored. Otherwise keys
        // reach the hero and the keys unless the talk panel is shown, or blinking outside battle.
        if (confirming) {
            if (key == confirmCode) {
                confirming = false;
                waitingScript.onCallback(0, 0, null);
            }
        } else if (!talkPanelShown && (!blinking || menuVisible)) {
            if (Game.hero != null) {
                Game.hero.onKeyPress(key);
            }
            keys.pressKey(key);
        }
    }

    public void centerView(int x, int y) {
        // Centres a viewWidth x viewHeight view on (x, y) and clamps it to the map. The far-edge
        // clamp applies only when the map is at least as large as the view. With viewWidth 240, x
        // 100 gives -20, which is clamped to 0.
        centeredViewX = x - (viewWidth >> 1);
        centeredViewY = y - (viewHeight >> 1);
        if (centeredViewX < 0) {
            centeredViewX = 0;
        } else if (Game.map.mapPixelWidth - viewWidth <= centeredViewX &&
                Game.map.mapPixelWidth >= viewWidth) {
            centeredViewX = Game.map.mapPixelWidth - viewWidth;
        }
        if (centeredViewY < 0) {
            centeredViewY = 0;
        } else if (Game.map.mapPixelHeight - viewHeight <= centeredViewY &&
                Game.map.mapPixelHeight >= viewHeight) {
            centeredViewY = Game.map.mapPixelHeight - viewHeight;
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
            Integer value = (Integer) Game.flags.get(currentItem.name);
            count = value == null ? 0 : value.intValue();
        }
        return count;
    }

    /**
     * 打开物品栏并选中放入的物品
     *
     */
    public final void addToBag(int item) {
        if (!bagLessonDone) {
            bagLessonOn = true;
            menuVisible = true;
            menuState = 1;
            focusInPage = true;
            // The list is refreshed before the search so the new item can be found. If it is
            // absent, the selection stays on row 0.
            refreshItemList();
            focusCol = 4;
            focusRow = 0;
            int length = bagItems.length;
            for (int index = 0; index < length; index++) {
                if (item == bagItems[index].getTemplateId()) {
                    focusRow = index;
                    break;
                }
            }
            refreshItemInfo();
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
        if (Game.hitTest(x, y,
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
            // Tapping the row already selected sends key -5, which handleTipMenuKey maps to runTipAction;
            // tapping any other row only moves the selection.
            if (row == tipRow) {
                onKeyPressed(-5);
            } else {
                tipRow = row;
            }
        }
    }

    public void incrementCount() {
        if (currentItem != null) {
            Integer count = (Integer) Game.flags.get(currentItem.name);
            // The first increment stores 1. Nothing happens without a current item.
            int value = count != null ? count.intValue() : 0;
            Integer next = new Integer(++value);
            Game.flags.put(currentItem.name, next);
        }
    }

    public final void equipTreasure(int id) {
        if (!treasureLessonDone) {
            treasureLessonOn = true;
            menuVisible = true;
            menuState = 1;
            focusInPage = true;
            focusCol = 3;
            if (id != MAX_SPIRIT_ID) {
                equipDelta = 45;
                int length = treasureIds.length;
                // Same layout as the treasure list, with row 0 kept for id 126. A match at index 1
                // gives focusRow 2 and equipDelta 77. With no match, focusRow is left unchanged.
                for (int index = 0; index < length; index++) {
                    if (treasureIds[index] == id) {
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
            refreshItemInfo();
            treasureLessonStep = 0;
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
        popupCursor.rewind();
        popupCursor.posX = 270;
        popupCursor.posY = 20;
    }

    public final void handleTipMenuKey(int key) {
        switch (key) {
            // 50, 53 and 56 are the keypad digits 2, 5 and 8 (the MIDP KEY_NUM values), paired
            // here with -1, -5/-6 and -2. The selection stays within 0..tipRowCount-1.
            case -7:
                tipMenuOpen = false;
                tipMenuText = null;
                break;
            case -6:
            case -5:
            case 53:
                runTipAction();
                break;
            case -2:
            case 56:
                if (tipRow < tipRowCount - 1) {
                    tipRow++;
                }
                break;
            case -1:
            case 50:
                if (tipRow > 0) {
                    tipRow--;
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
        popupCursor.rewind();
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
                Engine.getInstance().volumeUp();
                break;
            case -3:
            case 52:
                Engine.getInstance().volumeDown();
                break;
        }
    }

    public void handleTouch(int x, int y) {
        // Touches count only once the pad has fully slid in (pressDepth 3). The hit boxes match
        // where the controls are drawn at offset 0.
        if (dirty && pressDepth >= 3) {
            int size = fireIcon.getWidth() + 10;
            if (Game.hitTest(x, y,
                    Screen.width - 75 - (size >> 1),
                    Screen.height - 55 - (size >> 1),
                    size, size)) {
                keys.clear();
                logEvent(-5, 0);
                heldButton = 14;
            }
            int top = Screen.height - 72 - 80;
            if (Game.hitTest(x, y, 10, top, 160, 160)) {
                // The 160x160 pad square is split by its two diagonals into four triangles around
                // its centre (90, Screen.height - 72): top gives -1, right gives -4, left gives -3
                // and bottom gives -2. Together the branches cover every point in the square.
                if (x - 10 >= y - top && 170 - x >= y - top) {
                    keys.clear();
                    logEvent(-1, 0);
                    heldButton = 11;
                } else if (x - 10 >= y - top) {
                    keys.clear();
                    logEvent(-4, 0);
                    heldButton = 12;
                } else if (x - 10 < y - top && 170 - x >= y - top) {
                    keys.clear();
                    logEvent(-3, 0);
                    heldButton = 10;
                } else if (x - 10 <= y - top && 170 - x <= y - top) {
                    keys.clear();
                    logEvent(-2, 0);
                    heldButton = 13;
                }
            }
        }
    }

    public void updateMenus() {
        int size = world.monsterList.size();
        // Monsters are indexed by the size of monsterList, so the array must hold at least that
        // many entries. Fixed monsters keep their state.
        for (int index = 0; index < size; index++) {
            Monster monster = world.monsters[index];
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
            int halfW = (Screen.width >> 1) - 50;
            int labelY = Screen.height - iconSheet.getHeight() - 10;
            // Four square buttons, each buttonSheet.getHeight() wide, are mapped to keypad digits
            // 9, 3, 1 and 7; code + 48 is the ASCII digit, which matches the MIDP KEY_NUM value.
            // The loop does not stop at the first hit, so overlapping boxes all fire.
            int[] xs = {Screen.width - 218, Screen.width - 85, 25, halfW};
            int[] ys = {Screen.height - 60, Screen.height - 182, 30, labelY};
            int[] codes = {9, 3, 1, 7};
            int size = buttonSheet.getHeight();
            for (int i = 0; i < xs.length; i++) {
                if (Game.hitTest(x, y, xs[i], ys[i], size, size)) {
                    this.logEvent(codes[i] + 48, 0);
                    heldButton = codes[i] + 0;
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
        artifactAuraPlaying = false;
        sceneFrozen = false;
        clearTextBuffer();
        // Nothing is torn down without a hero or while in state 1, the state returnToMenu sets.
        // The view position and text buffer are reset either way.
        if (Game.hero != null && loadState != 1) {
            footprints = new int[20];
            footprintCount = 0;
            GameState.locked = false;
            Game.hero.mount = null;
            keys.clear();
            keys.release();
            Game.hero.state = 2;
            Game.hero.refresh();
            elapsedTime = 0L;
            int[] ids = {71, 72, 73, 74, 75};
            for (int i = 0; i < ids.length; i++) {
                animationBank.release(ids[i]);
            }
            animationBank.release(42);
            animationBank.release(52);
            if (Game.map != null) {
                Game.map.dispose();
            }
            Game.upperLayer.clear();
            Game.actorLayer.clear();
            Game.lowerLayer.clear();
            Game.upperLayer.reset();
            Game.actorLayer.reset();
            Game.lowerLayer.reset();
            EventQueue.reset();
            Game.hero.currentAction = null;
            resultScript = null;
            world.clearMonsters();
            world.clearNpcs();
            world.clearBoxes();
            world.clearSprites();
            world.reset();
            ActorScript.resetWatched();
            heldButton = -1;
            pressDepth = 0;
        }
    }

    public boolean handleTouchButton(int x, int y) {
        boolean result;
        if (dirty && pressDepth >= 3) {
            int size = fireIcon.getWidth() + 10;
            if (Game.hitTest(x, y,
                    Screen.width - 75 - (size >> 1),
                    Screen.height - 55 - (size >> 1), size, size)) {
                keys.clear();
                logEvent(-5, 1);
                result = true;
            } else {
                int top = Screen.height - 72 - 80;
                if (!Game.hitTest(x, y, 10, top, 160, 160)) {
                    result = false;
                } else {
                    // Same triangle split as handleTouch, so any touch inside the pad square
                    // returns true.
                    if (x - 10 >= y - top && 170 - x >= y - top) {
                        keys.clear();
                        logEvent(-1, 1);
                    } else if (x - 10 >= y - top) {
                        keys.clear();
                        logEvent(-4, 1);
                    } else if (x - 10 < y - top && 170 - x >= y - top) {
                        keys.clear();
                        logEvent(-3, 1);
                    } else if (x - 10 <= y - top && 170 - x <= y - top) {
                        keys.clear();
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

    public void startArrows() {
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
    public void openTalkPanel() {
        Rect bounds = new Rect();
        talkPanelWidth = 10;
        pageSegment = 0;
        pageSegmentChar = 0;
        nextSegment = 0;
        nextSegmentChar = 0;
        // A non-positive portraitAnimId skips loading the sprite; both paths still end with
        // talkPanelOpening and talkPanelShown set.
        if (portraitAnimId <= 0) {
            talkPanelOpening = true;
            talkPanelShown = true;
        } else {
            animationBank.load(portraitAnimId, portraitSprite);
            portraitSprite.sequence = portraitSequence;
            portraitSprite.reset();
            portraitX = 30;
            portraitSprite.getBaseRect(bounds);
            portraitLift = bounds.getBottom() - 50;
            // Without a partner, portraitX starts at Screen.width instead of 30.
            if (!portraitOnRight) {
                portraitX = Screen.width;
            }
            talkPanelOpening = true;
            talkPanelShown = true;
        }
    }

    public void syncCamera() {
        viewX = centeredViewX;
        viewY = centeredViewY;
        // A map view coordinate of 0 means no override, so the map cannot pin the view at 0
        // through this path.
        if (Game.map.viewX != 0) {
            viewX = Game.map.viewX;
        }
        if (Game.map.viewY != 0) {
            viewY = Game.map.viewY;
        }
    }

    public void showHeroMark() {
        heroMarkShown = true;
        if (menuPanel != null) {
            menuPanel.reset();
        }
    }

    public void clearTextBuffer() {
        hasText = false;
        pendingText = null;
    }

    public void startMovie() {
        movieMode = true;
        movieState = 0;
        movieBarHeight = 0;
    }

    @Override
    public void run() {
        while (busy) {
            SplashScreen.splashShowing = false;
            // States 1 and 3 reload and rerun the script on every pass while busy stays true and
            // the state is unchanged. State 4 returns at once and skips the saveSlot reset, which
            // runs only when busy goes false. Any other state loops again without doing work.
            switch (loadState) {
                case 1:
                    loadNewGamePass();
                    Game.setVar("finalscript", 0);
                    continue;
                case 3:
                    loadSavedGamePass();
                    Game.setVar("finalscript", 0);
                    continue;
                case 4:
                    finishLoading();
                    break;
                default:
                    continue;
            }
            return;
        }
        saveSlot = 0;
    }

    public void endMovie() {
        movieState = 2;
    }

    /**
     * 每帧更新
     *
     */
    public void updateFrame() {
        processEvents();
        if (epitaphShown) {
            // updateBranch records which branch handled the frame, from "1" to "8".
            checkGameOver();
            GameCanvas.updateBranch = "1";
        } else {
            if (!menuVisible) {
                // mapFrameCount advances only on frames outside battle.
                GameCanvas.mapFrameCount++;
            }
            updatePanelSprites();
            if (talkPanelShown) {
                Game.actorLayer.updateAll();
                Game.upperLayer.updateAll();
                Game.lowerLayer.updateAll();
                world.animate();
                updateInput();
                GameCanvas.updateBranch = "2";
            } else if (scrolling) {
                stepView();
                Game.actorLayer.updateAll();
                Game.upperLayer.updateAll();
                Game.lowerLayer.updateAll();
                world.animate();
                GameCanvas.updateBranch = "3";
            } else {
                targetMarker.step();
                if (menuVisible) {
                    if (messageBox.isActive()) {
                        messageBox.update();
                        GameCanvas.updateBranch = "4";
                    } else {
                        updatePage();
                        GameCanvas.updateBranch = "5";
                    }
                } else {
                    if (pauseFlag) {
                        showFaBaoTeaching();
                        GameCanvas.updateBranch = "6";
                    }
                    if (bossPending) {
                        checkMagicTeaching();
                    }
                    if (messageBox.isActive()) {
                        Game.actorLayer.updateAll();
                        Game.upperLayer.updateAll();
                        Game.lowerLayer.updateAll();
                        messageBox.update();
                        checkSkillTutorial();
                        GameCanvas.updateBranch = "7";
                    } else if (!choiceMenu.isBusy()) {
                        if (confirmPending) {
                            GameCanvas.updateBranch = "8";
                        } else {
                            if (!busy) {
                                handleSceneLoad();
                            }
                            releaseResources();
                            markStartFrame();
                            expireSlots();
                            clampToTarget();
                            world.update();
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
        SplashScreen snapshot = new SplashScreen();
        snapshot.start();
        GameCanvas.pushScreen(snapshot);
        loadState = 3;
        phase = 0;
        startLoader();
    }

    public void returnToMenu() {
        saveSnapshot();
        parkedScript = null;
        Game.script = null;
        loadState = 1;
        phase = 0;
        flagL = true;
        startLoader();
    }

    public SplashScreen saveSnapshot() {
        flagL = true;
        SplashScreen snapshot = new SplashScreen();
        snapshot.start();
        GameCanvas.pushScreen(snapshot);
        return snapshot;
    }

    public void enterShop() {
        loadState = 2;
        flagL = false;
        GameCanvas.popScreen();
    }

    public void centerCamera() {
        if (!menuOpen && !hasCaption) {
            TileMap map = Game.map;
            if (map != null) {
                Hero hero = Game.hero;
                if (hero != null) {
                    int heroX = hero.posX;
                    int heroY = hero.posY;
                    if (hero.isMounted()) {
                        heroX = hero.mount.posX;
                        heroY = hero.mount.posY;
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
                    int screenDx = Screen.width - dx;
                    int screenDy = Screen.height - dy;
                    if (screenDx < 100) {
                        viewX = 100 - screenDx + viewX;
                        int maxX = map.mapPixelWidth - Screen.width;
                        if (viewX > maxX) {
                            viewX = maxX;
                        }
                    }
                    if (screenDy < getPanelOffset()) {
                        int savedY = viewY;
                        viewY = getPanelOffset() - screenDy + savedY;
                        int maxY = map.mapPixelHeight - (Screen.height + 0);
                        if (viewY > maxY) {
                            viewY = maxY;
                        }
                    }
                    int maxX = map.mapPixelWidth - Screen.width;
                    int maxY = map.mapPixelHeight - (Screen.height + 0);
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
        taskListShown = true;
        taskListStep = 0;
        menuVisible = true;
        // The task list uses menuState 4, while the item, treasure and equip views use 1.
        menuState = 4;
        focusInPage = true;
        messageBox.callback = null;
        enterPage();
        focusPage();
        messageBox.showMessage("任务列表里选择任务，触摸确定键即可查看任务描述");
    }
}
