/*
 * Runs one compiled event script: the constructor reads the script's bytes from the shared
 * PackedResources archive and takes the first short as the event count. step() then decodes events
 * in order through dispatchEvent until one calls lock(). Screens, sprites and message boxes later
 * report back through handleCallback, which checks the reported opcode against the last dispatched
 * one and routes to an onX handler; most handlers call unlock() so the next step() goes on.
 * Several int fields (argument, loopCount, cost, chestState, paused) carry per-event state between
 * the read method and its callback, and a child script started by opcode 27 takes over stepping
 * and unlocking until it finishes.
 */
package com.game.ui;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class ScriptPlayer {
    /**
     * Shared by every player and only ever incremented, once per readTreasureBox, so untitled
     * boxes get distinct names: the third box read in a session is named with the fixed prefix
     * followed by 3.
     */
    private static int boxCounter;
    /**
     * Must be set, through ensureArchive, before any ScriptPlayer is built from a path, because
     * loadScript reads every script from it; if it is null the read throws and loadScript swallows
     * the error, leaving scriptData unset.
     */
    public static PackedResources archive = null;
    /**
     * Holds the gain flag from readItemGain, or the wait flag from readSpriteAnims and
     * readSceneAnim. onItemMessageDone runs the equip handlers only while it is true.
     */
    boolean paused;
    /**
     * Set by lock() and cleared by unlock(), reset(), stop() and resetSubScript(). step() returns
     * right after the event that set it, and isFinished() stays false while it is set, even once
     * pc has reached length.
     */
    boolean waiting;
    /**
     * Raw bytes of the whole script as returned by the archive; stays null on a new player whose
     * archive read failed.
     */
    byte[] scriptData;
    public String scriptName;
    /** Current program counter (event index) */
    public int pc;
    /**
     * Positioned at the start of event pc + 1 after each dispatch; pc and the reader position must
     * move together, which is why skipToPc advances both.
     */
    DataReader reader;
    /**
     * Number of events, taken from the first short of the data; also the end marker, since opcode
     * 29 and stop() both set pc to it.
     */
    int length;
    /**
     * Reused per event: sprite count in readSpriteAnims, arrival counter in readWalks, item
     * level in readItemGain, and second touch-pad argument in readChestOpen.
     */
    int loopCount;
    /**
     * The last dispatched opcode, kept after that event returns so handleCallback can reject
     * callbacks meant for any other event.
     */
    int opcode = 0;
    /**
     * Reused per event: the price in the chest flow (10000 from showPaidUnlock), the sub-state of
     * the equip handlers (reset to 0 by readItemGain, then 1 to 4), and the spawn count in
     * readMonsterSpawns.
     */
    int cost;
    /**
     * State of the chest flow in onChestCallback. 0 is idle, 1 waits for the payment answer, 3
     * charges and opens, 6 waits for the touch pad, and 7 shows a closing message and then ends the
     * event.
     */
    int chestState;
    /**
     * Name of the script variable that readChoice clears to 0 and onChoiceMade later overwrites
     * with the chosen code.
     */
    String choiceVar;
    /**
     * Child player created by readScriptLoad. While it runs, step() drives it instead of this
     * script, isRunning() reports its state and unlock() is forwarded to it; it is dropped by
     * onScriptLoadDone, stop() or resetSubScript().
     */
    ScriptPlayer subScript;
    /**
     * Reused per event: packed item id and count in readItemGain, walker count in readWalks,
     * finished-sprite counter in readSpriteAnims, image id in readPanelImage, skill id in
     * readSkillCounter, and touch-pad kind in readChestOpen.
     */
    int argument;

    private void readChestRewards() // Reads the chest reward list and its two parameters into the hero
    {
        short x = reader.readShort();
        short y = reader.readShort();
        int count = reader.readByte();
        // A count of 0 gives an empty reward list, not null; only readRewardDrop sets the list
        // to null.
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = reader.readShort();
        }
        Hero hero = Game.hero;
        // The same array is read later by showPaidUnlock to build the reward listing, so it must
        // stay non-null until a paid prompt can no longer appear.
        hero.effectIds = values;
        // The two shorts read first go to the hero's map fields, not into the reward list.
        hero.mapX = x;
        hero.mapY = y;
    }

    /**
     * Reads a flag, a byte and an int in that order and passes all three unchanged to setWeather;
     * no wait is taken, so the script carries on with the next event.
     */
    private void readTranslucentOverlay()
    {
        GameScreen2 screen = Game.screen;
        // The read order here must match the event layout, otherwise every later field of this
        // event is decoded from the wrong bytes.
        boolean flag = reader.readBoolean();
        byte value = reader.readByte();
        int param = reader.readInt();
        screen.setWeather(flag, value, param);
    }

    private void readPendingText() // Passes a UTF string to the game screen
    {
        String text = reader.readUtf();
        Game.screen.setPendingText(text);
    }

    private void readRewardDrop() // Drops the chest's rewards for the hero to collect, or clears them
    {
        // False clears the pending rewards and the event ends at once; true starts the drop and
        // keeps the script waiting.
        boolean flag = reader.readBoolean();
        if (!flag) {
            // showPaidUnlock reads hero.effectIds.length, so it must not run after this.
            Game.hero.effectIds = null;
        } else {
            GameScreen2 screen = Game.screen;
            screen.waitingScript = this;
            // Locks before the rewards drop, so the callback raised once they are collected finds
            // the script waiting. Opcode 101 ends the wait through onRewardDropDone.
            lock();
            Game.hero.drawEffects();
        }
    }

    /**
     * Reached through onCallback only while opcode 101 is current, i.e. while readRewardDrop's
     * wait is open.
     */
    private void onRewardDropDone() {
        unlock();
    }

    /**
     * Reads the flag before the text because that is the event's byte order; setCaption gets both
     * unchanged and the script does not wait.
     */
    private void readCaption() {
        GameScreen2 screen = Game.screen;
        boolean flag = reader.readBoolean();
        String text = reader.readUtf();
        screen.setCaption(flag, text);
    }

    /**
     * Dispatched for opcode 66; it reads nothing of the event's payload.
     */
    private void skipA() {
    }

    /**
     * Callback counterpart of skipA for opcode 66; it leaves the wait state untouched.
     */
    private void skipB() {
    }

    /**
     * Creates the archive once, on the first call; later calls keep the existing instance.
     */
    public static void ensureArchive() {
        if (archive == null) {
            archive = new PackedResources("/out.idx", "/out.pkg");
        }
    }

    /**
     * Each event starts with a short giving its size, so events after the current one can be
     * passed over without decoding them. The loop starts one past the current event, which is
     * already fully read, and stops at target or at the end. The final decrement undoes step()'s
     * ++pc, so the next dispatched event is target. From pc 4 to target 7: events 5 and 6 are
     * skipped, pc ends at 6, and step() raises it to 7. A target at or below the current pc runs
     * the loop to length, so the script ends; target pc + 1 skips nothing.
     */
    private void skipToPc(int target) {
        pc++;
        while (pc != target && pc < length) {
            int n = reader.readShort();
            reader.skip(n);
            pc++;
        }
        pc--;
    }

    /**
     * Ignored while Game.gameMenu is busy, so no store callback can advance the chest flow.
     */
    private void onChestCallback(int code, int arg) {
        if (Game.gameMenu.isBusy()) {
            return;
        }
        // State 6 is entered by openTouchPad, so this callback means the touch pad has closed.
        if (chestState == 6) {
            GameScreen2 screen = Game.screen;
            // Fewer than three counted openings leaves this opening free, so the event simply ends
            // with nothing charged.
            if (screen.getItemCount() < 3) {
                unlock();
                chestState = 0;
                return;
            }
            // Set to 1 by a successful payment in state 1, and reset to 0 by readChestOpen.
            if (Game.getVar("游戏通过") != 0) {
                unlock();
                chestState = 0;
                return;
            }
            // showPaidUnlock sets state 1, and control then continues into the switch below with
            // this same code, so case 1 also sees the touch pad's code in this call.
            showPaidUnlock();
        }
        // State 7 follows a closing message; the next callback of any kind ends the chest event
        // and detaches the script from the screen.
        if (chestState == 7) {
            Game.screen.waitingScript = null;
            unlock();
            chestState = 0;
            return;
        }
        GameScreen2 screen = Game.screen;
        Hero hero = Game.hero;
        switch (chestState) {
            // Code 200 is the accepting answer and 400 the declining one; any other code leaves
            // the state unchanged and keeps waiting.
            case 1:
                if (code == 200) {
                    // Paid from hero.money; here an amount equal to cost is enough.
                    if (hero.money >= cost) {
                        hero.money -= cost;
                        // The chest variable is set to 1 here, so a later touch-pad return for
                        // this chest ends without asking again.
                        Game.setVar("游戏通过", 1);
                        unlock();
                        chestState = 0;
                    } else {
                        screen.messageBox.showMessage("\u91d1\u94b1\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8d2d\u4e70");
                        // The event stays locked until the message box reports back, which then
                        // meets state 7 and ends the event.
                        chestState = 7;
                    }
                } else if (code == 400) {
                    screen.messageBox.showPlainMessage("太遗憾了，您与宝物擦肩而过".toCharArray());
                    chestState = 7;
                }
                break;
            // On 200 this state only moves to 3; the money is checked and charged on the next
            // callback.
            case 2:
                if (code == 400) {
                    screen.messageBox.showPlainMessage("太遗憾了，您与宝物擦肩而过".toCharArray());
                    chestState = 7;
                } else if (code == 200) {
                    chestState = 3;
                }
                break;
            case 3:
                // Unlike state 1, the amount must exceed cost: with cost 10000, a total of exactly
                // 10000 is refused.
                if (hero.money > cost) {
                    hero.money -= cost;
                    // openTouchPad moves the state back to 6, so the next callback follows the
                    // touch-pad path at the top of this method.
                    openTouchPad();
                    screen.incrementCount();
                } else {
                    screen.messageBox.showPlainMessage("太遗憾了，您与宝物擦肩而过".toCharArray());
                    chestState = 7;
                }
                break;
        }
    }

    /**
     * Answers opcode 61 from readPurchaseDialog: the menu's link back to this script is cleared
     * and the wait ends whatever code arrives, since the outcome is kept in the flag variable.
     */
    private void onEvent(int code, int arg, int arg2) {
        Game.gameMenu.dialog = null;
        unlock();
    }

    /**
     * Callers lock before calling. With flag set the view jumps to x, y and the wait ends at once;
     * otherwise startMove receives this script, and the wait ends through onCameraMoveDone (opcode
     * 18) or onCameraToHeroDone (opcode 48).
     */
    private void moveCamera(int x, int y, boolean flag) {
        GameScreen2 screen = Game.screen;
        if (flag) {
            screen.centerView(x, y);
            screen.syncCamera();
            unlock();
        } else {
            screen.startMove(this, x, y);
        }
    }

    /**
     * Runs when the gain message for a stackable item closes. The items are added and the wait
     * ended first, so the branches below only add follow-ups (a lesson, immediate use, a bag entry
     * or a confirm box); the first branch that matches wins.
     */
    private void handleMovableGain(short itemId, int count) {
        Hero hero = Game.hero;
        GameScreen2 screen = Game.screen;
        hero.addItems(itemId, count);
        unlock();
        paused = false;
        if (itemId == 125 && !GameScreen2.rechargeLessonDone) {
            screen.startRechargeLesson();
        } else if (itemId == 21 && Game.screen.isTalkPanelShown()) {
            hero.removeItems(itemId, 1);
            int old = hero.maxHp;
            // Item.EMPTY is a scratch item reused for every immediate use; only its template is
            // swapped before use().
            Item.EMPTY.template = Game.getFrame(itemId);
            Item.EMPTY.use();
            hero.recalcStats();
            if (hero.maxHp != old) {
                screen.setScrollRangeX(old, hero.maxHp);
            }
            paused = false;
        } else if (!GameScreen2.upgradeLessonDone && screen.hasStone(itemId)) {
            screen.triggerUpgradeLesson(itemId);
            paused = false;
        } else if (Item.isUsedOnGain(itemId)) {
            hero.removeItems(itemId, count);

            for (int i = 0; i < count; ++i) {
                Item.EMPTY.template = Game.getFrame(itemId);
                Item.EMPTY.use();
            }
        } else if (!screen.bagLessonDone) {
            screen.addToBag(itemId);
            paused = false;
        } else if (screen.hasStone(itemId)) {
            // Counter 111 tags the confirm box so its answer can be told apart from other confirm
            // boxes.
            screen.messageBox.counter = 111;
            screen.messageBox.showConfirm("获得强化石，是否立即强化武器和装备？".toCharArray());
            paused = false;
        }
    }

    /**
     * cost acts as a sub-state across several opcode 30 callbacks: 0 on first entry, 2 after the
     * equip question, 3 after a level warning, 4 after the full-set message. Each state either
     * ends the wait or leaves the script locked for the next callback. code is the message box
     * answer, where 200 accepts.
     */
    private void handleWeaponGain(short itemId, short level, int code) {
        Hero hero = Game.hero;
        GameScreen2 screen = Game.screen;
        Item[] slots = hero.equipment;
        // The item is added only when absent, so a repeated gain reuses the held Item and just
        // overwrites its level.
        if (hero.getItem(itemId) == null) {
            hero.addItem(itemId);
        }

        Item item = hero.getItem(itemId);
        item.level = level;
        switch (cost) {
            case 0:
                // Without input the weapon is equipped at once and the weapon lesson starts; cost
                // 1 matches no case below, so later calls in this event change nothing.
                if (!screen.canInput) {
                    slots[0] = item;
                    item.applyStats();
                    hero.recalcStats();
                    paused = false;
                    screen.startWeaponTeach(itemId);
                    unlock();
                    cost = 1;
                } else {
                    // Builds the question from string-table entries 24 and 114 around the item
                    // name; counter 7 marks the confirm box as an equip question.
                    StringTable table = StringTable.getInstance();
                    StringBuffer buffer = new StringBuffer();
                    table.appendTo((short) 24, buffer);
                    buffer.append(item.template.name);
                    table.appendTo((short) 114, buffer);
                    screen.messageBox.counter = 7;
                    screen.waitingScript = this;
                    screen.messageBox.showConfirm(buffer.toString().toCharArray());
                    cost = 2;
                }
                break;
            case 2:
                // Any answer other than 200 skips equipping but still goes on to the full-set
                // check.
                if (code == 200) {
                    screen.waitingScript = this;
                    Game.gameMenu.dialog = this;
                    // A weapon above the hero's level shows string 34 instead and moves to state
                    // 3, which resumes with the full-set check once that message closes.
                    if (item.template.requiredLevel > Game.hero.getLevel()) {
                        screen.messageBox.showPlainMessage(StringTable.getInstance().get((short) 34));
                        cost = 3;
                        break;
                    }
                    // The old weapon's bonuses are removed before the new one's are applied, so
                    // stats never carry both.
                    Item oldWeapon = slots[0];
                    if (oldWeapon != null) {
                        oldWeapon.removeStats();
                    }

                    hero.equipment[0] = item;
                    item.applyStats();
                    hero.recalcStats();
                }

                // checkAllSwordsCollected also sets cost to 4 and shows its own message; the next
                // callback in state 4 ends the wait.
                if (checkAllSwordsCollected()) {
                    cost = 4;
                } else {
                    paused = false;
                    unlock();
                }
                break;
            case 3:
                if (checkAllSwordsCollected()) {
                    cost = 4;
                } else {
                    paused = false;
                    unlock();
                }
                break;
            case 4:
                paused = false;
                unlock();
                break;
        }
    }

    /**
     * The wait is taken before setMoveTarget gets this script, so a callback raised during that
     * call still finds the script locked; it ends through onMoveTargetDone (opcode 42).
     */
    private void readMoveTarget() {
        GameScreen2 screen = Game.screen;
        lock();
        short objectId = reader.readShort();
        screen.setMoveTarget(this, objectId);
    }

    /**
     * True suspends the game state and false resumes it; the script does not wait either way.
     */
    private void readWorldSuspend() {
        GameState gameState = GameState.getInstance();
        boolean flag = reader.readBoolean();
        if (flag) {
            gameState.suspend();
        } else {
            gameState.resume();
        }
    }

    /**
     * Passing null clears the scene animation; no lock is taken, so the script carries on.
     */
    private void clearSceneAnim() {
        Game.screen.enterScene(null, true, false);
    }

    private void readSceneAnim() {
        GameScreen2 screen = Game.screen;
        // The six fields are read in event order: id, sequence, x, y, the enterScene flag and the
        // wait flag.
        short animId = reader.readShort();
        short sequence = reader.readShort();
        short posX = reader.readShort();
        short posY = reader.readShort();
        boolean flag = reader.readBoolean();
        // The same flag tells enterScene whether to wait. onSceneAnimDone unlocks on code 1.
        paused = reader.readBoolean();
        if (paused) {
            lock();
        }
        // A fresh animation is loaded from the registry by id, then given its sequence and
        // position and rewound before it is handed over.
        Animation2 anim = new Animation2();
        Registry.getInstance().load(animId, anim);
        anim.sequence = sequence;
        anim.posX = posX;
        anim.posY = posY;
        anim.rewind();
        // Set before enterScene so any callback raised during that call already reaches this
        // script.
        screen.waitingScript = this;
        screen.enterScene(anim, flag, paused);
    }

    /**
     * Undoes the overrides made by readSpriteAnims. Unknown names fall back to the hero. Sprites
     * without a saved animation are left as they are.
     */
    private void readActorResets() {
        short count = reader.readShort();
        GameState gameState = GameState.getInstance();

        for (int i = 0; i < count; ++i) {
            // The name is looked up among NPCs only; boxes overridden by readSpriteAnims are not
            // restored here.
            BaseSprite sprite = gameState.findNpc(reader.readUtf());
            if (sprite == null) {
                sprite = Game.hero;
            }

            // savedFrames is non-null only while an override from readSpriteAnims is still in
            // place, so resetting twice is harmless.
            if (sprite.savedFrames != null) {
                sprite.frames = sprite.savedFrames;
                sprite.sequence = sprite.savedSequence;
                sprite.rewind();
                sprite.savedFrames = null;
                sprite.refresh();
                sprite.overridden = false;
            }
        }
    }

    /**
     * The boolean is handed to setSwitchState unchanged; no wait is taken.
     */
    private void readSwitchEvent() {
        GameScreen2 screen = Game.screen;
        boolean flag = reader.readBoolean();
        screen.setSwitchState(flag);
    }

    /**
     * When every sword is held, item 9 is added, a coloured message is shown and cost is set to 4,
     * so handleWeaponGain's next callback ends the wait. Otherwise nothing changes and false is
     * returned.
     */
    private boolean checkAllSwordsCollected() {
        Hero hero = Game.hero;
        GameScreen2 screen = Game.screen;
        boolean has = screen.hasAllSwords();
        if (has) {
            hero.addItem((short) 9);
            int[] itemIds = new int[]{22, 4};
            screen.messageBox.showColoredText("恭喜您收集到所有的飞剑，并自动获得上古神剑：沐天神剑".toCharArray(), itemIds, new int[]{16777215, 16711680});
            cost = 4;
        }

        return has;
    }

    /**
     * The parent locks and flags the child as active before the child exists. A non-empty second
     * string becomes pendingMessage, which readMapTransition shows later. The child is stepped by
     * step(), and once it finishes, step() calls onCallback(0, 0, null), which reaches
     * onScriptLoadDone while opcode 27 is current.
     */
    private void readScriptLoad() {
        lock();
        Game.subScriptActive = true;
        GameScreen2 screen = Game.screen;
        screen.autoSkip = false;

        String subName = reader.readUtf();
        String truth = reader.readUtf();
        if (truth != null && truth.length() > 0) {
            screen.pendingMessage = truth.toCharArray();
        } else {
            screen.pendingMessage = null;
        }
        subScript = new ScriptPlayer(subName);
    }

    /**
     * The named NPC must exist: the lookup result is used without a check. The byte picks which
     * script slot of that NPC receives the new player.
     */
    private void readNpcScript() {
        String name = reader.readUtf();
        byte index = reader.readSignedByte();
        String path = reader.readUtf();
        GameState.getInstance().findNpc(name).setScript(new ScriptPlayer(path), index);
    }

    private final void readNpcTiers() // Sets the tier of each named NPC, or of all NPCs
    {
        short count = reader.readShort();

        for (int i = 0; i < count; ++i) {
            String name = reader.readUtf();
            short tier = reader.readShort();
            GameState gameState = GameState.getInstance();
            Monster monster = gameState.findNpc(name);
            if (monster == null) {
                // Used only when no NPC has this exact name, and then applies the tier to every
                // NPC.
                if (name.equals("所有NPC")) {
                    // The loop bound comes from npcList while the elements come from npcs, so both
                    // must hold the same NPCs in the same order.
                    int size = gameState.npcList.size();
                    for (int j = 0; j < size; ++j) {
                        Monster other = gameState.npcs[j];
                        other.tier = tier;
                        // resetStats follows each tier change so the NPC's stats match its new
                        // tier.
                        other.resetStats();
                    }
                }
            } else {
                monster.tier = tier;
                monster.resetStats();
            }
        }

    }

    /**
     * Sets the target index of a named NPC; unknown names change nothing.
     */
    private final void readNpcTarget()
    {
        String name = reader.readUtf();
        short index = reader.readShort();
        // The third string is read and dropped so the reader stays aligned with the next event.
        reader.readUtf();
        Monster monster = GameState.getInstance().findNpc(name);
        if (monster != null) {
            monster.targetIndex = index;
        }

    }

    /**
     * An empty path gives a null fallback script; an unknown NPC name consumes the fields but
     * changes nothing.
     */
    private final void readObjectScript() {
        String name = reader.readUtf();
        boolean scripted = reader.readBoolean();
        short weaponId = reader.readShort();
        String scriptPath = reader.readUtf();

        Monster monster = GameState.getInstance().findNpc(name);
        if (monster != null) {
            ScriptPlayer script = scriptPath != null && scriptPath.length() != 0 ? new ScriptPlayer(scriptPath) : null;
            monster.scripted = scripted;
            monster.weaponId = weaponId;
            monster.fallbackScript = script;
        }

    }

    /**
     * The named NPC must exist, since the lookup result is used without a check.
     */
    private final void readNpcFixed() {
        String name = reader.readUtf();
        boolean fixed = reader.readBoolean();
        GameState.getInstance().findNpc(name).fixed = fixed;
    }

    private void readPurchaseDialog() { // Asks to buy a product unless it is owned already
        lock();
        byte productId = reader.readByte();
        // The flag variable's name comes from string-table entry 113; it ends as 1 when the
        // product is already owned and 0 when the question is asked.
        String flagName = new String(StringTable.getInstance().get((short) 113));
        Game.gameMenu.dialog = this;
        // Product 0 counts as owned when all story parts are unlocked; products 9, 10, 14, 15 and
        // 16 each check their own bought flag on the next line.
        if (productId == 0 && GameMenu.allStoryUnlocked) {
            Game.setVar(flagName, 1);
            unlock();
        } else if (productId == 10 && GameMenu.boughtWeaponPack || productId == 9 && GameMenu.boughtMapUnlock || productId == 14 && GameMenu.boughtTreasureA || productId == 15 && GameMenu.boughtTreasureB || productId == 16 && GameMenu.boughtTreasureC) {
            Game.setVar(flagName, 1);
            unlock();
        } else {
            Game.setVar(flagName, 0);
            StringBuffer buffer = new StringBuffer();
            buffer.append("是否购买");
            // An id with no label here, such as 5, gives a question holding only the prefix and
            // the question mark.
            if (productId == 0) {
                buffer.append("全部剧情");
            } else if (productId == 9) {
                buffer.append("8级龙吟宝剑");
            } else if (productId == 14) {
                buffer.append("8级天衍之峰");
            } else if (productId == 15) {
                buffer.append("8级七星龙渊剑");
            } else if (productId == 16) {
                buffer.append("8级上古赤霄剑");
            } else if (productId == 10) {
                buffer.append("聚灵珠");
            } else if (productId == 1) {
                buffer.append("三万金钱");
            }

            StringBuffer question = buffer.append("?");
            Game.screen.messageBox.counter = 20;
            Game.screen.messageBox.showConfirm(question.toString().toCharArray());
            Game.gameMenu.purchaseId = productId;
        }

    }

    /**
     * The role id is parsed from the file name between index 4 and the first dot, so "role1.dat"
     * gives substring(4, 5), which is "1", and id 1. A name without a dot, or with nothing numeric
     * there, throws.
     */
    private void readMonsterSpawns() {
        String roleFile = reader.readUtf();
        int roleId = Integer.parseInt(roleFile.substring(4, roleFile.indexOf(".")));
        // The mask makes the count 0 to 255 even if readByte returns a negative byte.
        int count = reader.readByte() & 255;
        short[] offsetsX = new short[count];
        short[] offsetsY = new short[count];

        for (int i = 0; i < count; ++i) {
            offsetsX[i] = reader.readShort();
            offsetsY[i] = reader.readShort();
        }

        // All offsets are read before any sprite is built, so the reader has finished this event
        // before the spawn loop runs.
        for (int i = 0; i < count; ++i) {
            WalkSprite sprite = new WalkSprite();
            sprite.startTime = GameCanvas.mapFrameCount;
            sprite.bind(GameState.getInstance().getItem((short) roleId));
            sprite.setDirection(1);
            // Each offset is added to the sprite's own position after bind, so offsets are
            // relative to where the bound template places it.
            Game.upperLayer.reschedule(sprite, sprite.posX + offsetsX[i], sprite.posY + offsetsY[i]);
            sprite.start();
            GameState.getInstance().addSprite(sprite);
        }

        // No lock is taken, and onMonsterSpawnsDone does nothing, so spawning never holds the
        // script.
        cost = count;
        chestState = 0;
    }

    private void readTreasureBox() { // Creates a treasure box with its two scripts
        boxCounter++;
        String roleFile = reader.readUtf();

        String xText = reader.readUtf();
        String yText = reader.readUtf();
        String firstScript = reader.readUtf();
        String secondScript = reader.readUtf();
        String title = reader.readUtf();
        // An empty title gives a generated name from the fixed prefix and boxCounter.
        String name = title.length() == 0 ? new StringBuffer("宝箱名称").append(boxCounter).toString() : title;
        GameState gameState = GameState.getInstance();
        RoleData role = gameState.findRoleData(roleFile);
        // A coordinate string starting with a digit is parsed as a number, anything else is read
        // as a variable name: "120" gives 120, while "-5" goes to getVar. Empty strings throw at
        // charAt(0).
        int x = Character.isDigit(xText.charAt(0)) ? Integer.parseInt(xText) : Game.getVar(xText);
        int y = Character.isDigit(yText.charAt(0)) ? Integer.parseInt(yText) : Game.getVar(yText);
        MenuEntry box = new MenuEntry(name, x, y);
        box.boxData = role;
        Registry.getInstance().load(role.kind, box);
        // An empty name or "null.dat" means the box gets no script in that slot.
        box.setScripts(firstScript.length() > 0 && !firstScript.equals("null.dat") ? new ScriptPlayer(firstScript) : null,
                secondScript.length() > 0 && !secondScript.equals("null.dat") ? new ScriptPlayer(secondScript) : null);
        box.refresh();
        // in a layer from now on, so the hero can face it and open it (facingBox)
        box.visible = true;
        Game.actorLayer.add(box);
        gameState.addBox(box);
    }

    /**
     * The game state is cleared before restarting is set, and the hero respawns only when the flag
     * is true.
     */
    private void readWorldReset() {
        boolean flag = reader.readBoolean();
        GameState.getInstance().clear();
        GameState.restarting = flag;
        if (flag) {
            Game.hero.respawn();
        }
    }

    /**
     * The leading size short is read and dropped because this method decodes the whole event;
     * skipToPc is the only reader of that size. Opcodes without a case consume nothing more and do
     * nothing.
     */
    private void dispatchEvent() {
        reader.readShort();
        opcode = reader.readByte();
        switch (opcode) {
            case 2:
                createActor();
                break;
            case 3:
                createNpc();
                break;
            case 4:
                readEntityDirection();
                break;
            case 5:
                moveEntity();
                break;
            case 6:
                readShowEntity();
                break;
            case 7:
                readWalks();
                break;
            case 8:
                readTextBlock();
                break;
            case 9:
                readInputLock();
                break;
            case 10:
                readControlLock();
                break;
            case 11:
                readMapLoad();
                break;
            case 12:
                readCondition();
                break;
            case 13:
                readConditionVariant();
                break;
            case 16:
                readVarSet();
                break;
            case 17:
                readVarAdd();
                break;
            case 18:
                readCameraMove();
                break;
            case 19:
                readNpcFixed();
                break;
            case 20:
                readSpriteAnims();
                break;
            case 21:
                readTileScripts();
                break;
            case 22:
                readNpcScript();
                break;
            case 23:
                readLoadSaveEvent();
                break;
            case 24:
                readPanelImage();
                break;
            case 25:
                readQuestStart();
                break;
            case 27:
                readScriptLoad();
                break;
            case 28:
                readChoice();
                break;
            case 29:
                // Ending works through step(): after this, ++pc takes pc past length and both the
                // loop test and isFinished's >= see the script as done.
                pc = length;
                break;
            case 30:
                readItemGain();
                break;
            case 32:
                readTreasureBox();
                break;
            case 33:
                readMapTransition();
                break;
            case 34:
                readSkillGain();
                break;
            case 36:
                readSwitchEvent();
                break;
            case 37:
                readMusic();
                break;
            case 38:
                readBattleOverlay();
                break;
            case 39:
                readActorResets();
                break;
            case 42:
                readMoveTarget();
                break;
            case 43:
                readSkillCounter();
                break;
            case 45:
                readMessage();
                break;
            case 46:
                readHeroState();
                break;
            case 48:
                readCameraToHero();
                break;
            case 49:
                readHostileFlag();
                break;
            case 50:
                readShop();
                break;
            case 51:
                readSceneAnim();
                break;
            case 52:
                clearSceneAnim();
                break;
            case 53:
                readRoute();
                break;
            case 55:
                readCredits();
                break;
            case 57:
                readWorldSuspend();
                break;
            case 60:
                readExperience();
                break;
            case 61:
                readPurchaseDialog();
                break;
            case 64:
                readMonsterSpawns();
                break;
            case 66:
                skipA();
                break;
            case 67:
                readWorldReset();
                break;
            case 75:
                readJump();
                break;
            case 76:
                readWaypoint();
                break;
            case 78:
                readScreenReset();
                break;
            case 79:
                readTextAt();
                break;
            case 80:
                removeEntity();
                break;
            case 81:
                readDice();
                break;
            case 82:
                readMonsterState();
                break;
            case 83:
                readHintFlag();
                break;
            case 84:
                readConfirm();
                break;
            case 85:
                readMapChange();
                break;
            case 86:
                readChestOpen();
                break;
            case 87:
                readObjectScript();
                break;
            case 88:
                readNpcTarget();
                break;
            case 89:
                readNpcTiers();
                break;
            case 90:
                noOp();
                break;
            case 91:
                readTeachMode();
                break;
            case 92:
                readPendingText();
                break;
            case 93:
                readDialogFlags();
                break;
            case 94:
                readTranslucentOverlay();
                break;
            case 95:
                readBanner();
                break;
            case 96:
                readCaption();
                break;
            case 97:
                readItemFlag();
                break;
            case 98:
                readQuestUpdate();
                break;
            case 99:
                readSpecialMenu();
                break;
            case 100:
                readChestRewards();
                break;
            case 101:
                readRewardDrop();
                break;
        }
    }

    /**
     * Only mode 0 does anything: the menu opens and the script waits until opcode 99's callback
     * reaches onSpecialMenuDone. Other modes leave the script running.
     */
    private void readSpecialMenu() {
        switch (reader.readByte()) {
            case 0:
                Game.screen.waitingScript = this;
                Game.screen.openSpecialMenu();
                lock();
        }

    }

    private void onSpecialMenuDone() {
        unlock();
    }

    /**
     * Only action 0 is handled: the quest is marked failed, a message of its title, a space and
     * activeText is shown, and quests are refreshed. The script does not wait for that message.
     */
    private void readQuestUpdate() {
        short questId = reader.readShort();
        short action = reader.readShort();
        QuestStep quest = MissionManager.getInstance().getMission(questId);
        switch (action) {
            case 0:
                quest.started = false;
                quest.failed = true;
                Game.screen.messageBox.showPlainMessage((new StringBuffer()).append(quest.title).append(" ").append(Game.screen.activeText).toString().toCharArray());
                Game.screen.updateQuests();
                MissionManager.getInstance().tick();
        }

    }

    /**
     * The flag is read before the item id, matching the event's byte order; no wait is taken.
     */
    private void readItemFlag() {
        boolean flag = reader.readBoolean();
        short itemId = reader.readShort();
        Game.screen.setItemFlag(itemId, flag);
    }

    /**
     * Shows the string as a banner without waiting.
     */
    private final void readBanner() {
        String banner = reader.readUtf();
        Game.screen.showBanner(banner.toCharArray());
    }

    /**
     * Opcode 90 consumes only the event header and does nothing.
     */
    private void noOp() {
    }

    /**
     * Locks, keeps the touch-pad kind in argument and its second value in loopCount, and resets
     * the chest variable and state. The chest then follows one of three starts; every later step
     * runs through onChestCallback while opcode 86 is current.
     */
    private void readChestOpen() {
        lock();
        argument = reader.readByte();
        loopCount = reader.readByte();
        GameScreen2 screen = Game.screen;
        screen.waitingScript = this;
        // Reset so onChestCallback starts each chest with no payment recorded.
        Game.setVar("游戏通过", 0);
        chestState = 0;
        // With a current item and a kind other than 1, the first three openings are free: at a
        // count of 2 the pad opens and the count is raised; at 3 or more the paid prompt appears
        // instead.
        if (screen.currentItem != null && argument != 1) {
            if (screen.getItemCount() < 3) {
                openTouchPad();
                Game.screen.incrementCount();
            } else {
                showPaidUnlock();
            }
        } else {
            // With no current item, or kind 1, the pad opens without counting or charging.
            openTouchPad();
        }

    }

    private void showPaidUnlock() { // Asks to pay for opening the chest and lists its rewards
        Game.screen.messageBox.counter = 110;
        // The price is fixed here and matches the amount written into the question.
        cost = 10000;
        StringBuffer buffer = new StringBuffer();
        buffer.append("免费次数已过，需要花费");
        buffer.append(10000);
        buffer.append("金钱开启，是否开启");
        buffer.append("(可获得");
        Hashtable rewards = new Hashtable();
        // hero.effectIds must be non-null here.
        int count = Game.hero.effectIds.length;

        for (int i = 0; i < count; ++i) {
            // Negative ids stand for money: each one puts 2000, so two money entries still list a
            // single 2000.
            if (Game.hero.effectIds[i] < 0) {
                rewards.put("金钱", new Integer(2000));
            } else {
                // Other entries are counted by item name, so ids [3, 3, 5] list item 3's name with
                // 2 and item 5's name with 1.
                String name = new String(Game.getFrame(Game.hero.effectIds[i]).name);
                if (rewards.containsKey(name)) {
                    int amount = ((Integer) rewards.get(name)).intValue() + 1;
                    rewards.put(name, new Integer(amount));
                } else {
                    rewards.put(name, new Integer(1));
                }
            }
        }

        // Hashtable enumeration order is not insertion order, so rewards may be listed in a
        // different order than effectIds holds them.
        Enumeration keys = rewards.keys();

        while (keys.hasMoreElements()) {
            buffer.append(" ");
            String name = (String) keys.nextElement();
            buffer.append(name).append("*").append(((Integer) rewards.get(name)).intValue());
        }

        StringBuffer message = buffer.append(")");
        Game.screen.messageBox.showConfirm(message.toString().toCharArray());
        // State 1 makes the next callback the answer to this question.
        chestState = 1;
    }

    /**
     * State 6 is set first, so even a kind outside 0 to 2, which pushes no pad, leaves the flow
     * waiting on the touch-pad path. The three cases differ only in the kind passed to TouchPad.
     */
    private void openTouchPad() {
        chestState = 6;
        GameScreen2 screen = Game.screen;
        switch (argument) {
            case 0:
                GameCanvas.pushScreen(new TouchPad(0, loopCount));
                screen.miniGameOpen = true;
                return;
            case 1:
                GameCanvas.pushScreen(new TouchPad(1, loopCount));
                screen.miniGameOpen = true;
                return;
            case 2:
                GameCanvas.pushScreen(new TouchPad(2, loopCount));
                screen.miniGameOpen = true;
                return;
            default:
        }
    }

    /**
     * Teach mode stays on until opcode 91's callback reaches onTeachModeDone, which turns it off
     * and ends the wait.
     */
    private void readTeachMode() {
        lock();
        GameScreen2 screen = Game.screen;
        screen.waitingScript = this;
        screen.setTeachMode(true);
    }

    private void readExperience() {
        // The amount is a signed short and goes straight to addExp.
        short amount = reader.readShort();
        Game.hero.addExp(amount);
    }

    /**
     * The map id is changed on the current map object before reloadMap, which works from that id.
     */
    private void readMapChange() {
        GameScreen2 screen = Game.screen;
        short mapId = reader.readShort();
        Game.map.mapId = mapId;
        screen.reloadMap();
    }

    /**
     * The image id stays in argument so releasePanelImage, on opcode 24, frees the same image and
     * ends the wait.
     */
    private void readPanelImage() {
        lock();
        Game.screen.waitingScript = this;
        argument = reader.readShort();
        Image image = Assets.getInstance().loadImage((short) argument);
        Game.screen.setPanelImage(image);
    }

    /**
     * Sets two screen flags and reads nothing from the event; no wait is taken.
     */
    private void readDialogFlags() {
        GameScreen2 screen = Game.screen;
        screen.sceneFrozen = true;
        screen.active = true;
    }

    private void readConfirm() { // Asks for confirmation unless the code is 0 to 9
        GameScreen2 screen = Game.screen;
        byte code = reader.readByte();
        switch (code) {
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
                break;
            // No lock is taken here, so the script carries on at once; codes 0 to 9 only consume
            // their byte.
            default:
                screen.confirming = true;
                screen.confirmCode = 0;
                screen.waitingScript = this;
        }

    }

    /**
     * Reached through onCallback only while opcode 84 is current.
     */
    private void onConfirmDone() {
        unlock();
    }

    private void readHintFlag() {
        boolean flag = reader.readBoolean();
        Game.screen.hintEnabled = flag;
    }

    private void readMonsterState() {
        String name = reader.readUtf();
        byte state = reader.readByte();
        Game.screen.setMonsterState(name, state);
    }

    private void readWaypoint() { // Creates a marker animation at the given coordinates
        Registry registry = Registry.getInstance();
        short x = reader.readShort();
        short y = reader.readShort();
        byte level = reader.readByte();
        Animation2 marker = new Animation2();
        // The marker always uses registry animation 35 at sequence 0, placed on the lower layer;
        // the map also records the waypoint with its level.
        registry.load((short) 35, marker);
        marker.sequence = 0;
        marker.posX = x;
        marker.posY = y;
        marker.reset();
        Game.lowerLayer.add(marker);
        Game.map.addWaypoint(x, y, level);
    }

    private void readDice() {
        lock();
        // The value is signed, so negative bytes are shown as negative results.
        int value = reader.readSignedByte();
        Game.screen.waitingScript = this;
        // 0 draws from Game.random(1, 8); any other value is shown as it is.
        int result = value == 0 ? Game.random(1, 8) : value;
        Game.screen.showDice(result);
    }

    private void onDiceDone() {
        unlock();
    }

    /**
     * The wait ends on opcode 79's callback through onTextAtDone.
     */
    private void readTextAt() { // Draws text at coordinates and waits until it finishes
        lock();
        int x = reader.readInt();
        int y = reader.readInt();
        String message = reader.readUtf();
        GameScreen2 screen = Game.screen;
        screen.waitingScript = this;
        screen.startText(message.toCharArray(), x, y);
    }

    private void onTextAtDone() {
        unlock();
    }

    /**
     * True starts movie mode and false ends it; both wait for opcode 78's callback, which reaches
     * onScreenResetDone.
     */
    private void readScreenReset() {
        lock();
        boolean flag = reader.readBoolean();
        Game.screen.waitingScript = this;
        if (flag) {
            Game.screen.startMovie();
        } else {
            Game.screen.endMovie();
        }

    }

    private void onScreenResetDone() {
        unlock();
    }

    /**
     * Despite its name, count receives the message box code from onItemMessageDone, so 200 means
     * the equip question was accepted. cost moves from 0 to 1 across callbacks as in the other
     * equip handlers.
     */
    private void handleTreasureGain(short itemId, int count) {
        Hero hero = Game.hero;
        GameScreen2 screen = Game.screen;
        Item[] slots = hero.equipment;
        if (hero.getItem(itemId) == null) {
            hero.addItem(itemId);
        }

        Item item = hero.getItem(itemId);
        switch (cost) {
            case 0:
                // Items 118, 119 and 121 mark skill slots 7, 6 and 8 as held when first handled.
                if (itemId == 118) {
                    Game.hero.skillPoints[7] = 1;
                }

                if (itemId == 119) {
                    Game.hero.skillPoints[6] = 1;
                }

                if (itemId == 121) {
                    Game.hero.skillPoints[8] = 1;
                }

                // Before the treasure lesson is done, the item goes straight into slot 2 and the
                // lesson starts; the old slot 2 item's stats are not removed and no recalculation
                // runs in this branch.
                if (!screen.treasureLessonDone) {
                    slots[2] = item;
                    item.applyStats();
                    screen.equipTreasure(itemId);
                    paused = false;
                    unlock();
                    return;
                } else {
                    // Item 121 replaces the slot 2 item without asking; every other treasure asks
                    // first and waits in state 1.
                    if (itemId == 121) {
                        if (hero.equipment[2] != null) {
                            hero.equipment[2].removeStats();
                        }

                        hero.equipment[2] = item;
                        item.applyStats();
                        hero.recalcStats();
                        paused = false;
                        unlock();
                    } else {
                        StringTable table = StringTable.getInstance();
                        StringBuffer buffer = new StringBuffer();
                        table.appendTo((short) 24, buffer);
                        buffer.append(item.template.name);
                        table.appendTo((short) 114, buffer);
                        screen.messageBox.counter = 7;
                        screen.waitingScript = this;
                        screen.messageBox.showConfirm(buffer.toString().toCharArray());
                        cost = 1;
                    }

                    return;
                }
            case 1:
                // Only 200 equips; any other answer leaves slot 2 unchanged but still ends the
                // wait.
                if (count == 200) {
                    Item oldItem = hero.equipment[2];
                    if (oldItem != null) {
                        oldItem.removeStats();
                    }

                    hero.equipment[2] = item;
                    item.applyStats();
                    hero.recalcStats();
                }

                paused = false;
                unlock();
            default:
        }
    }

    /**
     * Same pattern as handleWeaponGain for equipment slot 1: cost 0 asks or starts the lesson, 2
     * handles the answer, 3 follows a level warning and 4 follows the full-set message. count is
     * the message box code, where 200 accepts.
     */
    private void handleArmorGain(short itemId, short level, int count) {
        Hero hero = Game.hero;
        GameScreen2 screen = Game.screen;
        Item[] slots = hero.equipment;
        if (hero.getItem(itemId) == null) {
            hero.addItem(itemId);
        }

        Item item = hero.getItem(itemId);
        item.level = level;
        switch (cost) {
            case 0:
                if (!GameScreen2.artifactLessonDone) {
                    // Before the artifact lesson is done, slot 1 is emptied and useTreasure starts
                    // the lesson instead of asking.
                    hero.equipment[1] = null;
                    screen.useTreasure(itemId);
                    paused = false;
                    unlock();
                } else {
                    StringTable table = StringTable.getInstance();
                    StringBuffer buffer = new StringBuffer();
                    table.appendTo((short) 24, buffer);
                    buffer.append(item.template.name);
                    table.appendTo((short) 114, buffer);
                    screen.messageBox.counter = 7;
                    screen.waitingScript = this;
                    screen.messageBox.showConfirm(buffer.toString().toCharArray());
                    cost = 2;
                }
                break;
            default:
                break;
            case 2:
                if (count == 200) {
                    screen.waitingScript = this;
                    if (item.template.requiredLevel > Game.hero.getLevel()) {
                        screen.messageBox.showPlainMessage(StringTable.getInstance().get((short) 34));
                        cost = 3;
                        return;
                    }

                    Item oldArmor = slots[1];
                    if (oldArmor != null) {
                        oldArmor.removeStats();
                    }

                    hero.equipment[1] = item;
                    item.applyStats();
                    hero.recalcStats();
                }

                // checkAllArmorsCollected does not set cost itself, so it is set to 4 here and the
                // next callback ends the wait.
                if (checkAllArmorsCollected()) {
                    cost = 4;
                } else {
                    paused = false;
                    unlock();
                }
                break;
            case 3:
                if (checkAllArmorsCollected()) {
                    cost = 4;
                } else {
                    paused = false;
                    unlock();
                }
                break;
            case 4:
                paused = false;
                unlock();
        }
    }

    /**
     * Handles equipment slot 3 in two states: cost 0 sets the button order and equips or asks,
     * cost 1 handles the answer. count is the message box code, where 200 accepts.
     */
    private void handleTalismanGain(short itemId, int count) {
        Hero hero = Game.hero;
        GameScreen2 screen = Game.screen;
        Item[] slots = hero.equipment;
        if (hero.getItem(itemId) == null) {
            hero.addItem(itemId);
        }

        Item item = hero.getItem(itemId);
        switch (cost) {
            case 0:
                // Items 122, 123 and 124 fill one, two or three entries of buttonOrder, each with
                // 1, 2, 3 from the first filled slot onward.
                switch (itemId) {
                    case 122:
                        screen.buttonOrder[2] = 1;
                        break;
                    case 123:
                        screen.buttonOrder[1] = 1;
                        screen.buttonOrder[2] = 2;
                        break;
                    case 124:
                        screen.buttonOrder[0] = 1;
                        screen.buttonOrder[1] = 2;
                        screen.buttonOrder[2] = 3;
                        break;
                }

                // Item 122 is equipped at once and its lesson starts; the others wait for the
                // equip question.
                if (itemId == 122) {
                    slots[3] = item;
                    item.applyStats();
                    screen.startTalismanTeach();
                    paused = false;
                    unlock();
                } else {
                    StringTable table = StringTable.getInstance();
                    StringBuffer buffer = new StringBuffer();
                    table.appendTo((short) 24, buffer);
                    buffer.append(item.template.name);
                    table.appendTo((short) 114, buffer);
                    screen.messageBox.counter = 7;
                    screen.waitingScript = this;
                    screen.messageBox.showConfirm(buffer.toString().toCharArray());
                    cost = 1;
                }
                break;
            case 1:
                if (count == 200) {
                    Item oldItem = hero.equipment[3];
                    if (oldItem != null) {
                        oldItem.removeStats();
                    }

                    hero.equipment[3] = item;
                    item.applyStats();
                    hero.recalcStats();
                }

                paused = false;
                unlock();
                break;
            default:
        }
    }

    /**
     * Turns teach mode off before ending the wait opened by readTeachMode.
     */
    private void onTeachModeDone(int code, int arg, Object payload) {
        Game.screen.setTeachMode(false);
        unlock();
    }

    private void onMoveTargetDone(int code, int arg, Object payload) {
        unlock();
    }

    /**
     * Called once the child from readScriptLoad has finished: it clears the active flag and the
     * child, then ends the parent's wait; with the child gone, unlock() now clears this script's
     * own flag.
     */
    private void onScriptLoadDone(int code, int arg, Object payload) {
        Game.subScriptActive = false;
        subScript = null;
        unlock();
    }

    private void onLoadSaveDone(int code, int arg, Object payload) {
        // While the menu is visible the callback is ignored and the script stays attached to the
        // screen.
        if (!Game.screen.menuVisible) {
            unlock();
            Game.screen.waitingScript = null;
        }
    }

    /**
     * Opcode 64 callbacks are accepted here and change nothing.
     */
    private void onMonsterSpawnsDone(int code, int arg, Object payload) {
    }

    /**
     * The lock is taken in every case. Only a quest not yet started is activated and announced,
     * with string 23, a colon and the title; the wait ends on opcode 25's callback through
     * onQuestStartDone.
     */
    public void readQuestStart() {
        lock();
        short questId = reader.readShort();
        QuestStep quest = MissionManager.getInstance().getMission(questId);
        if (!quest.started) {
            quest.started = true;
            quest.activate();
            StringBuffer buffer = new StringBuffer();
            StringTable.getInstance().appendTo((short) 23, buffer);
            StringBuffer message = buffer.append(":").append(quest.title);
            Game.screen.waitingScript = this;
            Game.screen.messageBox.showPlainMessage(message.toString().toCharArray());
        }
    }

    public void readSpriteAnims() {
        // The wait flag is also stored on each sprite below, so onSpriteAnimDone knows which
        // sprites end the wait.
        paused = reader.readBoolean();
        loopCount = reader.readShort();
        // During fast-forward no lock is taken and the script goes on, though the sprites still
        // get the wait flag.
        if (paused && !Game.screen.fastForward) {
            argument = 0;
            lock();
        }
        GameState gameState = GameState.getInstance();
        Registry registry = Registry.getInstance();
        for (int i = 0; i < loopCount; i++) {
            String name = reader.readUtf();
            short animationId = reader.readShort();
            short sequence = reader.readShort();
            // Names are looked up as NPC first, then box, then fall back to the hero.
            BaseSprite sprite = gameState.findNpc(name);
            if (sprite == null) {
                sprite = gameState.findBox(name);
            }
            if (sprite == null) {
                sprite = Game.hero;
            }
            // The original animation is saved only when no override is pending, so stacked
            // overrides still restore the first one.
            if (sprite.savedFrames == null) {
                sprite.savedFrames = sprite.frames;
                sprite.savedSequence = sprite.sequence;
            }
            sprite.overridden = true;
            sprite.autoPlay = false;
            registry.load(animationId, sprite);
            sprite.sequence = sequence;
            // The sprite keeps this script so it can report its end, which reaches
            // onSpriteAnimDone while opcode 20 is current.
            sprite.ownerScript = this;
            sprite.waitForEnd = paused;
            sprite.rewind();
        }
    }

    /**
     * Attaches the script to the screen and refreshes quests without locking, so the script
     * carries on; onLoadSaveDone handles any later opcode 23 callback.
     */
    public void readLoadSaveEvent() {
        Game.screen.waitingScript = this;
        Game.screen.updateQuests();
        MissionManager.getInstance().tick();
    }

    public void readTileScripts() {
        String path = reader.readUtf();
        // One player is shared by every listed tile, so they all run the same script state.
        ScriptPlayer script = new ScriptPlayer(path);
        byte count = reader.readByte();
        for (int i = 0; i < count; i++) {
            short x = reader.readShort();
            short y = reader.readShort();
            // Pixel coordinates become tile indices by dropping four bits, so x 37 and y 70 give
            // tile 2, 4.
            Game.map.setObject(script, x >> 4, y >> 4);
        }
    }

    public void readCameraMove() {
        lock();
        // Java evaluates the arguments left to right, which reads x, y and then the flag in the
        // event's byte order.
        moveCamera(reader.readShort(), reader.readShort(), reader.readBoolean());
    }

    public void readVarAdd() {
        // Arguments are evaluated left to right, so the name is read before the amount.
        Game.addVar(reader.readUtf(), reader.readInt());
    }

    public void readVarSet() {
        Game.setVar(reader.readUtf(), reader.readInt());
    }

    public void readMapLoad() {
        String name = reader.readUtf();
        // Replaces the whole map object; nothing of the old map is kept here.
        Game.map = new TileMap(name);
    }

    public void readControlLock() {
        boolean flag = reader.readBoolean();
        Game.screen.controlLocked = flag;
    }

    public void readInputLock() {
        boolean flag = reader.readBoolean();
        // Unblocking also clears touchActive; inputAllowed and inputBlocked are set as opposites
        // every time.
        if (!flag) {
            Game.screen.touchActive = false;
        }
        Game.screen.inputAllowed = !flag;
        Game.screen.inputBlocked = flag;
    }

    public void readTextBlock() {
        lock();
        GameScreen2 screen = Game.screen;
        // Layout: title, char count and chars, mark count and per mark two shorts, a colour and a
        // flag, then x and y bytes and an arrow flag.
        screen.tipTitle = reader.readUtf().toCharArray();
        short textLength = reader.readShort();
        char[] chars = new char[textLength];
        for (int i = 0; i < textLength; i++) {
            chars[i] = reader.readChar();
        }
        short markCount = reader.readShort();
        int[] marks = new int[markCount];
        int[] colors = new int[markCount];
        for (int i = 0; i < markCount; i++) {
            short upper = reader.readShort();
            short lower = reader.readShort();
            colors[i] = reader.readInt();
            // Packs the first short into the upper half and the second into the lower; the flag
            // adds bit 15. Shorts 3 and 2 without the flag give 3 << 16 | 2 = 196610, and with it
            // 229378.
            marks[i] = (reader.readBoolean() ? 32768 : 0) | (upper << 16 | lower);
        }
        String message = new String(chars);
        // Replaces key hints with touch-screen hints
        if (message.equals("\u4f7f\u7528\u65b9\u5411\u952e\u62162\uff0c4\uff0c6\uff0c8\u952e\u63a7\u5236\u79fb\u52a8\u65b9\u5411\u3002")) {
            message = "\u4f7f\u7528\u65b9\u5411\u952e\uff0c\u6216\u8005\u70b9\u51fb\u5c4f\u5e55\u56db\u4e2a\u65b9\u5411\uff0c\u63a7\u5236\u4e3b\u89d2\u79fb\u52a8\u3002";
            // A replaced text also replaces the colours and marks, so the spans read from the
            // script are dropped.
            colors = new int[]{16777215, 16711680, 16777215, 16711680, 16777215};
            marks = new int[]{2, 131075, 393218, 524297, 1114118};
        } else if (message.equals("\u6309\u786e\u5b9a\u952e\u62165\u952e\u8fdb\u884c\u653b\u51fb\u3002")) {
            message = "\u6309\u786e\u5b9a\u952e\uff0c\u6216\u8005\u70b9\u51fb\u4e3b\u89d2\u56fe\u7247\uff0c\u8fdb\u884c\u653b\u51fb\u3002";
            colors = new int[]{16711680, 16777215};
            marks = new int[]{13, 917508};
        } else if (message.equals("\u63099\u952e\u53ef\u91ca\u653e\u795e\u5668\u9644\u5e26\u7684\u7ec8\u7ed3\u6280\u3002")) {
            message = "\u63099\u952e\uff0c\u6216\u70b9\u51fb\u5c4f\u5e55\u4e0a\u65b9\u72b6\u6001\u6761\u4e0a\u76849\u952e\u56fe\u6807\uff0c\u53ef\u91ca\u653e\u795e\u5668\u9644\u5e26\u7684\u7ec8\u7ed3\u6280\u3002";
            colors = new int[]{16711680, 16777215};
            marks = new int[]{21, 1441803};
        }
        char[] messageChars = message.toCharArray();
        // Position and arrow are read after any replacement, so the reader still ends at the
        // event's end.
        screen.tipX = (short) reader.readByte();
        screen.tipY = (short) reader.readByte();
        screen.tipArrow = reader.readBoolean();
        screen.tipText = messageChars;
        screen.textSpans = marks;
        screen.spanColors = colors;
        screen.showTip();
        screen.waitingScript = this;
        // Pending keys are cleared so a press made before the tip does not dismiss it.
        screen.keys.clear();
    }

    /**
     * Starts every walk at once and waits for all of them: each arrival is an opcode 7 callback,
     * which onNpcArrived counts in loopCount until it reaches the walker count kept in argument.
     */
    public void readWalks() {
        lock();
        short count = reader.readShort();
        GameState gameState = GameState.getInstance();
        for (int i = 0; i < count; i++) {
            String name = reader.readUtf();
            // The mask reads the coordinates as unsigned, so a short of -1 becomes 65535.
            int x = reader.readShort() & 0xffff;
            int y = reader.readShort() & 0xffff;
            Monster monster = gameState.findNpc(name);
            if (monster != null) {
                monster.walkTo(this, x, y);
            } else {
                // Names that match no NPC move the hero.
                Game.hero.walkTo(this, x, y);
            }
        }
        // With a count of 0 the lock still holds until a first opcode 7 callback arrives.
        argument = count;
        loopCount = 0;
    }

    public void readShowEntity() {
        String name = reader.readUtf();
        boolean show = reader.readBoolean();
        GameState gameState = GameState.getInstance();
        Monster monster = gameState.findNpc(name);
        if (monster != null) {
            // Showing only acts on a hidden NPC, so an NPC is never added to a layer twice by this
            // event.
            if (!show) {
                monster.hide();
                monster.visible = false;
            } else if (!monster.visible) {
                monster.visible = true;
                GameState.getInstance().activateNpc(monster);
                // The layer follows the template: dead goes to the upper layer, hidden to the
                // lower, anything else to the actor layer.
                if (monster.template.dead) {
                    Game.upperLayer.add(monster);
                } else if (monster.template.hidden) {
                    Game.lowerLayer.add(monster);
                } else {
                    Game.actorLayer.add(monster);
                }
            }
        } else {
            MenuEntry box = gameState.findBox(name);
            if (box != null) {
                if (!show) {
                    box.visible = false;
                    Game.actorLayer.remove(box);
                } else {
                    box.visible = true;
                    Game.actorLayer.add(box);
                }
            } else if (name.equals(Game.hero.name)) {
                if (!show) {
                    Game.actorLayer.remove(Game.hero);
                    Game.hero.visible = false;
                } else if (!Game.hero.visible) {
                    Game.hero.visible = true;
                    Game.actorLayer.add(Game.hero);
                }
            }
        }
    }

    public void removeEntity() {
        String name = reader.readUtf();
        GameState gameState = GameState.getInstance();
        Monster monster = gameState.findNpc(name);
        if (monster != null) {
            // A solid template also clears the first boss slot before the NPC is removed.
            if (monster.template.solid) {
                gameState.bossSlots[0] = null;
            }
            monster.hide();
            monster.visible = false;
            gameState.removeNpc(monster);
            monster.releaseTemplate();
        } else {
            MenuEntry box = gameState.findBox(name);
            if (box != null) {
                box.visible = false;
                gameState.removeBox(box);
                Game.actorLayer.remove(box);
                box.releaseTemplate();
            } else if (name.equals(Game.hero.name)) {
                Game.actorLayer.remove(Game.hero);
                Game.hero.visible = false;
            }
        }
    }

    /**
     * Only one hero can exist: a second call prints an error and drops the name it read.
     */
    public void createActor() {
        String name = reader.readUtf();
        if (Game.hero != null) {
            System.out.println("CreateActor ERROR:Actor has existed!");
        } else {
            Hero hero = new Hero();
            hero.name = name;
            Game.hero = hero;
            hero.loadRole("role1.dat");
            hero.resetAll();
            hero.direction = 1;
            hero.refresh();
            // A new item 0 becomes the starting weapon; it is equipped, added to the bag, and
            // stats are recalculated before hp and mp are filled, so both start at their new
            // maximum.
            Item weapon = new Item((short) 0);
            if (hero.equipment[0] != null) {
                hero.equipment[0].removeStats();
            }
            hero.equipment[0] = weapon;
            weapon.applyStats();
            hero.putItem(weapon);
            hero.mpAuraIndex = -1;
            hero.recalcStats();
            hero.refreshAuras();
            hero.hp = hero.maxHp;
            hero.mp = hero.maxMp;
        }
    }

    /**
     * State 2 is set before refresh and resetStats, so the NPC is drawn and scaled as that state
     * at its given tier.
     */
    public void createNpc() {
        String templateName = reader.readUtf();
        String name = reader.readUtf();
        byte tier = reader.readByte();
        GameState gameState = GameState.getInstance();
        Role template = gameState.getNpcTemplate(templateName);
        Monster monster = new Monster();
        monster.template = template;
        monster.name = name;
        monster.tier = tier;
        monster.loadRole(template.roleFile);
        monster.fixed = template.fixed;
        monster.state = 2;
        monster.refresh();
        monster.resetStats();
        gameState.registerNpc(monster);
    }

    public void readEntityDirection() {
        String name = reader.readUtf();
        // The mask turns the signed byte into 0 to 255, so -1 becomes 255.
        int direction = reader.readSignedByte() & 0xff;
        GameState gameState = GameState.getInstance();
        Monster monster = gameState.findNpc(name);
        if (monster != null) {
            monster.direction = direction;
            monster.refresh();
        } else if (name.equals(Game.hero.name)) {
            Game.hero.direction = direction;
            Game.hero.refresh();
        } else {
            MenuEntry box = gameState.findBox(name);
            if (box != null) {
                box.direction = direction;
                box.refresh();
            }
        }
    }

    public void moveEntity() {
        String name = reader.readUtf();
        short x = reader.readShort();
        short y = reader.readShort();
        boolean flag = reader.readBoolean();
        GameState gameState = GameState.getInstance();
        Monster monster = gameState.findNpc(name);
        if (monster != null) {
            // NPCs get both position and home at x, y, and one already moving is stopped with the
            // flag read last.
            monster.setPosition(x, y);
            monster.setHome(x, y);
            if (monster.isMoving()) {
                monster.stopMoving(flag);
            }
        } else if (name.equals(Game.hero.name)) {
            Game.hero.setPosition(x, y);
            // Moving the hero also makes the view follow it.
            Game.screen.followHero();
        } else {
            MenuEntry box = gameState.findBox(name);
            if (box != null) {
                // Boxes only get a new home point.
                box.setHome(x, y);
            }
        }
    }

    /**
     * Code 1 ends readSceneAnim's wait only while opcode 51 is current, which matters because this
     * method is public and can be called directly; code 0 only marks the scene as done.
     */
    public void onSceneAnimDone(int code, int arg, Object payload) {
        if (code == 1 && opcode == 51) {
            unlock();
        } else if (code == 0) {
            Game.screen.sceneDone = true;
        }
    }

    /**
     * Any read failure is swallowed, leaving scriptData as it was.
     */
    public void loadScript(String name) {
        scriptName = name;
        try {
            scriptData = archive.readEntry(scriptName);
        } catch (Exception e) {
        }

    }

    /**
     * code is compared with the current opcode; on a match argumentA becomes the code handed to
     * the handler. handleCallback(86, 200, 0, null) during a chest event calls
     * onChestCallback(200, 0).
     */
    public boolean handleCallback(int code, int argumentA, int argumentB, Object payload) {
        boolean flag;
        if (opcode != code) {
            flag = false;
        } else {
            onCallback(argumentA, argumentB, payload);
            flag = true;
        }

        return flag;
    }

    /**
     * Chosen by the current opcode, not by code. Opcodes without a case are ignored, which
     * includes step()'s onCallback(0, 0, null) after a child ends, unless opcode 27 is current.
     */
    public void onCallback(int code, int arg, Object payload) {
        switch (opcode) {
            case 7:
                onNpcArrived(code, arg, payload);
                break;
            case 8:
                onTextBlockDone(code, arg, payload);
                break;
            case 18:
                onCameraMoveDone(code, arg, payload);
                break;
            case 20:
                onSpriteAnimDone(code, arg, payload);
                break;
            case 23:
                onLoadSaveDone(code, arg, payload);
                break;
            case 24:
                releasePanelImage();
                break;
            case 25:
                onQuestStartDone(code, arg, payload);
                break;
            case 27:
                onScriptLoadDone(code, arg, payload);
                break;
            case 28:
                onChoiceMade(code, arg, payload);
                break;
            case 30:
                onItemMessageDone(code, arg, payload);
                break;
            case 33:
                onMapTransitionDone(code, arg, payload);
                break;
            case 34:
                onSkillLearned(code, arg, payload);
                break;
            case 42:
                onMoveTargetDone(code, arg, payload);
                break;
            case 43:
                onSkillMessageDone(code, arg, payload);
                break;
            case 45:
                onMessageDone(code, arg, payload);
                break;
            case 48:
                onCameraToHeroDone(code, arg, payload);
                break;
            case 50:
                onShopDone(code, arg, payload);
                break;
            case 51:
                onSceneAnimDone(code, arg, payload);
                break;
            case 53:
                onRouteDone(code, arg, payload);
                break;
            case 55:
                onCreditsDone(code, arg, payload);
                break;
            case 61:
                onEvent(code, arg, arg);
                break;
            case 64:
                onMonsterSpawnsDone(code, arg, payload);
                break;
            case 66:
                skipB();
                break;
            case 78:
                onScreenResetDone();
                break;
            case 79:
                onTextAtDone();
                break;
            case 81:
                onDiceDone();
                break;
            case 84:
                onConfirmDone();
                break;
            case 86:
                onChestCallback(code, arg);
                break;
            case 91:
                onTeachModeDone(code, arg, payload);
                break;
            case 99:
                onSpecialMenuDone();
                break;
            case 101:
                onRewardDropDone();
                break;
            default:
                break;
        }

    }
    /**
     * Checks whether the script block is currently executing its instructions.
     */
    public boolean isRunning() {
        return subScript != null ? subScript.isRunning() : !isFinished() && !waiting;
    }



    public void reset() // Rewinds to the first event
    {
        // Rewinds the reader to the data start; the child script is left as it is.
        reader.reset();
        waiting = false;
        pc = 0;
        reader.skip(2);    // Skips the event count
    }

    /**
     * Ends the script where it stands: nothing more is dispatched until reset().
     */
    public void stop() {
        // Dropping the child first keeps isRunning() from reporting the child's state.
        subScript = null;
        waiting = false;
        pc = length;
    }

    /**
     * Drops a running child script (a skipped scene) and the wait on it, so the next step() goes on
     * with this script's next event.
     */
    public void resetSubScript() {
        if (subScript != null) {
            Game.subScriptActive = false;
            subScript = null;
        }
        waiting = false;
    }

    public void onCreditsDone(int code, int arg, Object payload) {
        unlock();
    }

    public void lock() {
        waiting = true;
    }

    public void onRouteDone(int code, int arg, Object payload) {
        unlock();
    }

    /**
     * While a child runs, the release goes to the child, so any callback handled by this script
     * during that time frees the child's wait instead of its own.
     */
    public void unlock() {
        if (subScript != null && subScript.isRunning()) {
            subScript.unlock();
        } else {
            waiting = false;
        }

    }

    public void onShopDone(int code, int arg, Object payload) {
        // Only code 100 ends the shop wait; other codes keep the script locked.
        if (code == 100) {
            unlock();
        }

    }

    public void step() // Runs events until the end or until an event waits
    {
        // A waiting or finished script does nothing here.
        if (isRunning()) {
            if (subScript != null && subScript.isRunning()) {
                subScript.step();
                // When the child has just finished, this script's own handler is called with code
                // 0, which ends the wait while opcode 27 is current.
                if (subScript.isFinished()) {
                    onCallback(0, 0, null);
                }
            } else {
                while (pc < length) {
                    dispatchEvent();
                    // pc is raised even for the event that locks, so after unlock() the next
                    // step() resumes at the following event.
                    ++pc;
                    if (waiting) {
                        return;
                    }
                }
            }
        }
    }

    public void onCameraToHeroDone(int code, int arg, Object payload) {
        unlock();
    }

    public void onMessageDone(int code, int arg, Object payload) {
        unlock();
    }

    public boolean isFinished() {
        // A script that locked on its last event still counts as running until unlocked.
        return pc >= length && !waiting;
    }

    public void readJump() {
        // The target is an absolute event index handed to skipToPc.
        int pos = reader.readShort();
        skipToPc(pos);
        System.out.println("Jump " + pos);
    }

    public void onSkillMessageDone(int code, int arg, Object payload) {
        if (!Game.screen.loadingSave) {
            StringTable table = StringTable.getInstance();
            String key = new String(table.get((short) 116));
            // The first time skill 10's message closes while variable 116 is 0, the variable is
            // set and the script keeps waiting; the next callback ends the wait. Nothing happens
            // while a save is loading.
            if (Game.getVar(key) == 0 && !Game.screen.loadingSave && argument == 10) {
                Game.setVar(key, 1);
            } else {
                unlock();
            }
        }
    }

    public void releasePanelImage() {
        Assets.getInstance().release((short) argument);
        unlock();
    }

    public void onSkillLearned(int code, int arg, Object payload) {
        if (!Game.screen.loadingSave) {
            StringTable table = StringTable.getInstance();
            String key = new String(table.get((short) 118));
            // The first skill message after a fresh start sets variable 118 and keeps waiting, so
            // a second callback is needed; later ones end the wait at once. Nothing happens while
            // a save is loading.
            if (Game.getVar(key) == 0) {
                Game.setVar(key, 1);
                return;
            }
            unlock();
        }
    }

    /**
     * Opcode 13 uses the same layout and meaning as opcode 12.
     */
    public void readConditionVariant() {
        readCondition();
    }

    public void onMapTransitionDone(int code, int arg, Object payload) {
        unlock();
    }

    public void readCondition() // Reads a Condition from script, evaluates it, jumps to the target if the result is 0
    {
        Condition condition = new Condition();
        condition.read(reader);
        // The jump target comes after the condition, so the reader is already at the next event
        // when skipToPc starts.
        short goTo = reader.readShort();
        if (condition.evaluate() == 0) {
            this.skipToPc(goTo);
        }
    }

    public void onItemMessageDone(int code, int arg, Object payload) {
        // When the event was a loss or a silent gain, paused is false and the callback only ends
        // the wait.
        if (paused) {
            GameScreen2 game = Game.screen;
            // Unpacks readItemGain's value: item 30 with amount 2 was stored as 30 << 16 | 2 =
            // 1966082, giving 30 and 2 back.
            short itemId = (short) (argument >> 16 & '\uffff');
            int itemCount = '\uffff' & argument;

            int level;
            // A level below 1 is raised to 1.
            if (loopCount >= 1) {
                level = loopCount;
            } else {
                level = 1;
            }
            byte itemType = Game.getFrame(itemId).type;
            if (Item.isStackableType(itemType)) {
                handleMovableGain(itemId, itemCount);
            } else {
                // Other types use the single-item handlers, which take the box code as their
                // answer; types outside 1 to 4 do nothing and leave the script waiting.
                switch(itemType){
                    case 4:
                        handleTalismanGain(itemId, code);
                        break;
                    case 1:
                        handleWeaponGain(itemId, (short) level, code);
                        break;
                    case 2:
                        handleArmorGain(itemId, (short) level, code);
                        break;
                    case 3:
                        handleTreasureGain(itemId, code);
                        game.updateHealthBar();
                    break;
                }
            }
        }else{
            unlock();
        }
    }

    public void readCredits() {
        // The lock is taken at both ends; setting the flag twice has the same effect as once.
        lock();
        Hero hero = Game.hero;
        hero.state = 2;
        hero.refresh();
        GameScreen2 screen = Game.screen;
        screen.changeView(0);
        byte lineCount = reader.readByte();
        StringBuffer buffer = new StringBuffer();
        int[] lengths = new int[lineCount];

        for (int i = 0; i < lineCount; ++i) {
            String line = reader.readUtf();
            lengths[i] = line.length();
            buffer.append(line);
        }

        screen.introActive = true;
        screen.lineLengths = lengths;
        // The text starts scrolling from 200 below its rest position.
        screen.scrollOffset = -200;
        screen.textChars = buffer.toString().toCharArray();
        byte markCount = reader.readByte();
        int[] marks = new int[markCount];
        int[] colors = new int[markCount];

        for (int i = 0; i < markCount; ++i) {
            short start = reader.readShort();
            // Stores the start in the low half and the inclusive length in the high half: start 5,
            // end 9 gives 5 | 5 << 16 = 327685.
            marks[i] = start | (reader.readShort() - start + 1) << 16;
            colors[i] = reader.readInt();
        }

        screen.textSpans = marks;
        screen.spanColors = colors;
        screen.waitingScript = this;
        // A trailing short is read and dropped so the reader ends at the next event.
        reader.readShort();
        lock();
    }

    public void onChoiceMade(int code, int arg, Object payload) {
        // The chosen code replaces the 0 that readChoice stored.
        Game.setVar(choiceVar, code);
        unlock();
    }

    public void readRoute() {
        lock();
        byte count = reader.readByte();
        Animation2[] markers = new Animation2[count];
        Registry registry = Registry.getInstance();
        GameState gameState = GameState.getInstance();
        Rect bounds = new Rect();

        for (int i = 0; i < count; ++i) {
            String name = reader.readUtf();
            // Each marker uses registry animation 44 with the sequence read here; unknown names
            // fall back to the hero.
            short sequence = (short) reader.readByte();
            BaseSprite sprite = gameState.findNpc(name);
            if (sprite == null) {
                sprite = Game.hero;
            }

            Animation2 marker = new Animation2();
            markers[i] = marker;
            registry.load((short) 44, marker);
            marker.sequence = sequence;
            marker.rewind();
            marker.posX = sprite.posX;
            sprite.getBounds(bounds);
            // The marker sits above the sprite, raised by the height of its bounds.
            markers[i].posY = sprite.posY - bounds.height();
        }

        Game.screen.setRoute(markers, this);
    }

    /**
     * Ends readQuestStart's wait, then refreshes quests and closes any mini-game flag.
     */
    public void onQuestStartDone(int code, int arg, Object payload) {
        unlock();
        Game.screen.updateQuests();
        MissionManager.getInstance().tick();
        Game.screen.miniGameOpen = false;
    }

    public void readShop() // Reads array of shorts from script, filters out codes 81 and 127, opens the shop
    {
        lock();
        short count = reader.readShort();
        short[] codes = new short[count];
        for (int i = 0; i < count; i++) {
            codes[i] = reader.readShort();
        }
        // Two passes: keep wanted codes in a full-size array, then copy the kept part, so [5, 81,
        // 7, 127] becomes [5, 7].
        short[] filtered = new short[codes.length];
        int index = 0;
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] != 81 && codes[i] != 127) {
                filtered[index++] = codes[i];
            }
        }
        short[] result = new short[index];
        System.arraycopy(filtered, 0, result, 0, index);
        Game.screen.waitingScript = this;
        Game.screen.startShop(result);
    }

    public void onSpriteAnimDone(int code, int arg, Object payload) // Counts finished sprites, unlocks when the target count is reached
    {
        ++argument;
        BaseSprite sprite = (BaseSprite) payload;
        // A null payload still counts as a finished sprite.
        if (payload != null) {
            sprite.ownerScript = null;
            boolean waitForEnd = sprite.waitForEnd;
            // Sprites that were not waited on are restored as soon as they end; waited-on sprites
            // keep the new frames until readActorResets.
            if (!waitForEnd && sprite.savedFrames != null) {
                sprite.frames = sprite.savedFrames;
                sprite.sequence = sprite.savedSequence;
                sprite.savedFrames = null;
                sprite.overridden = false;
                sprite.rewind();
            }

            if (argument >= loopCount && waitForEnd) {
                unlock();
                // Reset so the next readSpriteAnims counts from zero.
                argument = 0;
            }

        }
    }

    /**
     * Unknown names change nothing.
     */
    public void readHostileFlag() { // Sets the hostile flag of a named NPC
        String name = reader.readUtf();
        boolean flag = reader.readBoolean();
        Monster monster = GameState.getInstance().findNpc(name);
        if (monster != null) {
            monster.setHostile(flag);
        }
    }

    public void onCameraMoveDone(int code, int arg, Object payload) {
        unlock();
    }

    public void readCameraToHero() {
        lock();
        boolean flag = reader.readBoolean();
        Hero hero = Game.hero;
        moveCamera(hero.posX, hero.posY, flag);
    }

    public void onTextBlockDone(int code, int arg, Object payload) {
        unlock();
    }

    public void readHeroState() // Sets the hero state and clears its battle flag
    {
        Hero hero = Game.hero;
        byte state = reader.readByte();
        // State 2 also switches the view back.
        if (state == 2) {
            Game.screen.changeView(0);
        }

        hero.moved = false;
        hero.state = state;
        hero.refresh();
        // Keys are cleared and released so no press carries over into the new state.
        Game.screen.keys.clear();
        Game.screen.keys.release();

    }

    public void onNpcArrived(int code, int arg, Object payload) // Increments counter, unlocks when it reaches the number of walkers
    {
        ++loopCount;
        // Stops at the walker count stored by readWalks, so three walkers need three callbacks.
        if (loopCount >= argument) {
            unlock();
        }
    }

    public void readMessage() // Shows a message box
    {
        lock();
        String text = reader.readUtf();
        // The width byte is present only when this flag is set, and is read as 0 to 255.
        boolean withWidth = reader.readBoolean();
        Game.screen.waitingScript = this;
        if (withWidth) {
            int lineWidth = reader.readByte() & 255;
            Game.screen.messageBox.showWithWidth(text.toCharArray(), lineWidth);
        } else {
            Game.screen.messageBox.showPlainMessage(text.toCharArray());
        }
    }

    public void readSkillCounter() // Adds/subtracts skill counter, shows message box with skill name
    {
        lock();
        boolean positive = reader.readBoolean();
        short skillId = reader.readShort();
        short value = reader.readShort();

        StringBuffer sb = new StringBuffer();
        // Skill 11 reads its fields but changes nothing and does not wait.
        if (skillId == 11) {
            unlock();
        } else {
            if (positive) {
                // The message is string 24 or 25, the stat name and the value; the value is
                // negated for a loss.
                sb.append(StringTable.getInstance().get((short) 24));
            } else {
                sb.append(StringTable.getInstance().get((short) 25));
            }

            Game.hero.addCurrency(skillId, positive ? value : -value);
            Game.screen.waitingScript = this;
            sb.append(Game.hero.getStatName(skillId)).
                    append(value);
            Game.screen.messageBox.showPlainMessage(sb.toString().toCharArray());
            // The id is kept for onSkillMessageDone, which treats skill 10 specially.
            argument = skillId;
        }
    }

    /**
     * Passes the flag and the int colour value unchanged; no wait is taken.
     */
    public void readBattleOverlay() {
        boolean flag = reader.readBoolean();
        int value = reader.readInt();
        GameScreen2 screen = Game.screen;
        screen.setColorOverlay(flag, value);
    }

    public void readMusic() {
        boolean flag = reader.readBoolean();
        String name = reader.readUtf();
        // The flag goes to play as its second argument; the script does not wait for the music.
        Engine.getInstance().play(name, flag);
        System.out.println("LoadMusic " + name);
    }

    /**
     * Context 0 picks a front action and 2 a back action; any other context leaves node null.
     * Removing disables the action and ends at once; gaining shows a message and waits for opcode
     * 34's callback in onSkillLearned.
     */
    public void readSkillGain() {
        lock();
        boolean target = reader.readBoolean();
        short context = reader.readShort();
        short index = reader.readShort();
        GameEvent node = null;
        switch(context){
            case 0:
                node = Game.hero.frontActions[index];
                break;
            case 2:
                node = Game.hero.backActions[index];
                // The back action also becomes mpAuraIndex.
                Game.hero.mpAuraIndex = index;
                break;
        }

        if (!target) {
            node.enabled = false;
            unlock();
        } else {
            if (!node.enabled) {
                // Front action 0 is never enabled here; gaining it only resets its value type.
                if (context == 0 && index == 0) {
                    node.valueType = 0;
                } else {
                    node.enabled = true;
                }
            }

            StringBuffer message = new StringBuffer().append("获得技能：").append(node.label);
            Game.screen.waitingScript = this;
            Game.hero.refreshAuras();
            Game.screen.messageBox.showPlainMessage(message.toString().toCharArray());
        }

    }

    public void readMapTransition() {
        boolean flag = reader.readBoolean();
        GameScreen2 screen = Game.screen;
        // True means entering: audio is left alone, fast-forward ends, and a pending message from
        // readScriptLoad is shown and waited on through onMapTransitionDone.
        if (flag) {
            Game.transitioning = false;
            if (screen.fastForward) {
                screen.endFastForward();
            }

            screen.onSceneEnter();
            Game.screen.updateQuests();
            MissionManager.getInstance().tick();
            Hero hero = Game.hero;
            if (screen.pendingMessage != null && screen.pendingMessage.length != 0) {
                screen.waitingScript = this;
                screen.messageBox.showInfo(screen.pendingMessage);
                lock();
            }
        } else {
            // False means leaving: all audio stops, and the scene leave and view reset are skipped
            // while fast-forwarding.
            Engine.getInstance().stopAll();
            if (!screen.fastForward) {
                screen.onSceneLeave();
                screen.resetView();
            }
        }
    }

    public void readItemGain() {
        lock();
        // Losses are removed here at once; gains are applied only when the message closes, in
        // onItemMessageDone.
        boolean gained = reader.readBoolean();
        paused = gained;
        short typeId = reader.readShort();
        byte amount = reader.readSignedByte();
        byte level = reader.readSignedByte();
        if (!gained) {
            Game.hero.removeItems(typeId, amount);
        }
        byte type = Game.getFrame(typeId).type;
        GameScreen2 screen = Game.screen;
        screen.waitingScript = this;
        // Type 7 gains and losses apply silently and end the event.
        if(type != 7){
            screen.messageBox.showItemTip(gained,
                Game.getFrame(typeId),
                level,
                amount);
        }else if(type == 7 && gained){
            Game.hero.addItems(typeId, amount);
            unlock();
        }else{
            unlock();
        }

        // Item id and amount are packed into one int for the callback; for losses paused is false,
        // so the packed value is never unpacked.
        argument = (typeId << 16 | amount & '\uffff');
        loopCount = level;
        // Resets the equip handlers' sub-state so every gain starts in state 0.
        cost = 0;
    }

    /**
     * Like checkAllSwordsCollected, but adds item 16 and leaves setting cost to the caller.
     */
    public boolean checkAllArmorsCollected() {
        Hero hero = Game.hero;
        GameScreen2 screen = Game.screen;
        boolean has = screen.hasAllArmors();
        if (has) {
            hero.addItem((short) 16);
            int[] itemIds = new int[]{22, 5};
            screen.messageBox.showColoredText("恭喜您收集到所有的仙甲，并自动获得上古神甲：太古玄明甲".toCharArray(), itemIds, new int[]{16777215, 16711680});
        }
        return has;
    }

    public void readChoice() {
        lock();
        String title = reader.readUtf();
        this.choiceVar = reader.readUtf();
        // The variable is reset to 0 before the list appears, so it holds 0 until an answer
        // arrives.
        Game.setVar(this.choiceVar, 0);
        byte count = reader.readSignedByte();
        StringBuffer messageBuilder = new StringBuffer();
        int[] textLengths = new int[count];
        for (int i = 0; i < count; i++) {
            String part = reader.readUtf();
            messageBuilder.append(part);
            // Parts are joined into one text and their lengths kept, so the list box can split it
            // again.
            textLengths[i] = part.length();
        }
        Game.screen.waitingScript = this;
        Game.screen.messageBox.showTitledList(messageBuilder.toString().toCharArray(), title.toCharArray(), textLengths);
    }

    /**
     * Leaves reader null and length 0, so isFinished() is true and step() does nothing.
     */
    public ScriptPlayer() {}

    public ScriptPlayer(String resourcePath) {
        loadScript(resourcePath);
        reader = new DataReader();
        reader.setData(scriptData);
        // The first short is the event count, which leaves the reader at the first event, where
        // reset() also puts it by skipping two bytes.
        length = reader.readShort();
    }
}
