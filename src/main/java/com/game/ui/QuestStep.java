/*
 * Base quest step that loads its record from a stream, may chain to a follow-up step in next, and
 * once complete shows a run of messages while paying out rewards. process() decides on each call
 * whether to activate, to update the chained step, or to call begin(). begin() builds the message
 * list from getMessages(), a title line and one line per reward, then shows the first message.
 * Each step() call pays the reward for the current message and moves on. The empty hooks update(),
 * activate(), getMessages() and enter() are left for subclasses to fill.
 */
package com.game.ui;

import java.io.DataInputStream;
import java.io.IOException;

public class QuestStep {
    /**
     * currentIndex is the message now shown, and lastIndex is the index of the final message.
     */
    private int currentIndex;
    private int lastIndex;
    boolean failed;
    private String[] messages;
    /**
     * This is the index of the first reward message; the requirement lines and the title line come
     * before it.
     */
    int msgOffset;
    public char[] title;
    public char[] description;
    public boolean done;
    public short id;
    public int questId;
    // Each reward holds its type in the top byte and its amount in the low bits
    public int[] rewards;
    public QuestStep next;
    public int mapId;
    public int type;
    public boolean mainMission;
    /**
     * An item frame of type 1 or 2 gained as a reward. After the last message it is offered in a
     * confirm dialog.
     */
    Frame pendingItem = null;
    public boolean started;

    /**
     * Packs each reward into one int: the type goes in the top byte. Money or experience keep the
     * low 16 bits of the amount, and an item keeps itemId << 16 plus its count, each cut to 8
     * bits. Example: item 7 with count 3 gives 0x02070003. This relies on load() having sized
     * rewards as a zero-filled array, so the OR steps start from 0.
     */
    private void readRewards(DataInputStream dis) throws IOException {
        int size = this.rewards.length;
        for (int i = 0; i < size; i++) {
            short type = dis.readShort();
            this.rewards[i] = (this.rewards[i] | type << 24);
            switch (type) {
                case 0: {
                    this.rewards[i] = (this.rewards[i] | (dis.readInt() & 65535));
                    break;
                }
                case 1: {
                    this.rewards[i] = (this.rewards[i] | (dis.readInt() & 65535));
                    break;
                }
                case 2: {
                    int itemId = dis.readInt() & 255;
                    int count = dis.readInt() & 255;
                    this.rewards[i] |= itemId << 16 | count;
                }
            }
        }
    }

    public int paint(javax.microedition.lcdui.Graphics g, int x, int y, int type) {
        return 0;
    }

    public void load(DataInputStream dis) throws IOException {
        // A non-negative id creates the chained step, which loads its whole record first, nested
        // inside this one.
        short nextQuestId = dis.readShort();
        if (nextQuestId >= 0) {
            this.next = MissionManager.createMission(nextQuestId);
            this.next.load(dis);
        }
        this.mapId = dis.readShort();
        // These two shorts, and the string read further down, are read only to move past them.
        dis.readShort();
        dis.readShort();
        this.id = dis.readShort();
        this.mainMission = dis.readBoolean();
        this.title = dis.readUTF().toCharArray();
        this.description = dis.readUTF().toCharArray();
        dis.readUTF();
        this.questId = dis.readInt();
        // The reward count is a short read just before the rewards; a negative count throws
        // NegativeArraySizeException.
        this.rewards = new int[dis.readShort()];
        this.readRewards(dis);
    }

    public void reset() {
        this.failed = false;
        this.done = false;
        if (this.next != null) {
            this.next.done = false;
        }
    }

    public String[] getMessages() {
        return null;
    }

    public void update() {
    }

    void activate() {
    }

    /**
     * Returns true only when begin() was called. If the step is not done, it activates next when
     * present, or else this step. If done with a next step, it updates next and begins once next
     * is done. If done with no next step, it begins at once.
     */
    public boolean process() {
        boolean begun = false;
        if (!this.done) {
            if (this.next != null) {
                this.next.activate();
            } else {
                this.activate();
            }
        } else if (this.next != null) {
            this.next.update();
            if (this.next.done) {
                this.begin();
                begun = true;
            }
        } else {
            this.begin();
            begun = true;
        }
        return begun;
    }

    public void begin() {
        // A failed step, or one with an empty title, shows nothing and pays nothing.
        if (this.failed || this.title.length == 0) {
            return;
        }
        this.enter();
        int rewardCount = this.rewards.length;
        int start = 0;
        String[] reqMessages = this.getMessages();
        if (reqMessages != null) {
            // One extra slot holds the title line after the requirement lines. Example: 2
            // requirements and 3 rewards give msgOffset 3 and 6 messages, with the title at index
            // 2 and rewards at 3 to 5.
            this.msgOffset = reqMessages.length + 1;
            this.messages = new String[this.msgOffset + rewardCount];
            System.arraycopy(reqMessages, 0, this.messages, 0, reqMessages.length);
            this.messages[start = reqMessages.length] = new StringBuffer().append("\u4efb\u52a1:").append(this.title).append(" ").append(StringTable.getInstance().get((short)21)).toString();
        } else {
            this.msgOffset = 1;
            this.messages = new String[this.msgOffset + rewardCount];
            this.messages[start] = new StringBuffer().append("\u4efb\u52a1:").append(this.title).append(" ").append(StringTable.getInstance().get((short)21)).toString();
        }
        this.currentIndex = 0;
        this.lastIndex = this.messages.length - 1;
        for (int i = 0; i < rewardCount; ++i) {
            // The top byte selects the reward text. A type outside 0 to 2 leaves that slot null.
            switch (this.rewards[i] >> 24 & 255) {
                case 0: {
                    this.messages[this.msgOffset + i] = new StringBuffer().append("\u83b7\u5f97\u91d1\u94b1").append(this.rewards[i] & 65535).toString();
                    break;
                }
                case 1: {
                    this.messages[this.msgOffset + i] = new StringBuffer().append("\u83b7\u5f97\u7ecf\u9a8c").append(this.rewards[i] & 65535).toString();
                    break;
                }
                case 2: {
                    Frame frame = Game.getFrame((short)(this.rewards[i] >> 16 & 255));
                    int count = this.rewards[i] & 255;
                    this.messages[this.msgOffset + i] = new StringBuffer().append("\u83b7\u5f97").append(frame.name).append(count).append("\u4e2a").toString();
                }
            }
        }
        if (this.messages.length > 0) {
            // Clears pending keys and registers this step as the screen's active quest before the
            // first message is shown.
            Game.screen.keys.clear();
            Game.screen.activeQuest = this;
            Game.screen.messageBox.showPlainMessage(this.messages[this.currentIndex].toCharArray());
        }
        this.started = false;
    }

    /**
     * Pays the reward tied to the message now shown, then advances to the next message. On the
     * last message it returns true and offers any pending item instead.
     */
    boolean step() {
        boolean last = false;
        // Messages before msgOffset, the requirement lines and the title, carry no reward.
        if (this.currentIndex - this.msgOffset >= 0) {
            switch (this.rewards[this.currentIndex - this.msgOffset] >> 24 & 255) {
                case 0: {
                    Game.hero.money += this.rewards[this.currentIndex - this.msgOffset] & 65535;
                    break;
                }
                case 1: {
                    Game.hero.addExp(this.rewards[this.currentIndex - this.msgOffset] & 65535);
                    break;
                }
                case 2: {
                    int count = this.rewards[this.currentIndex - this.msgOffset] & 255;
                    short itemId = (short)(this.rewards[this.currentIndex - this.msgOffset] >> 16 & 255);
                    Frame frame = Game.getFrame(itemId);
                    // An item flagged as used on gain is applied at once through Item.EMPTY and
                    // reported, instead of going into the inventory.
                    if (Item.isUsedOnGain(itemId)) {
                        Item item = Item.EMPTY;
                        item.template = frame;
                        item.use();
                        StringBuffer sb = new StringBuffer();
                        sb.append("\u83b7\u5f97").append(frame.name).append("\u5e76\u5df2\u4f7f\u7528,").append(item.describe());
                        Game.screen.messageBox.showInfo(sb.toString().toCharArray());
                    } else {
                        Game.hero.addItems(itemId, count);
                        if (frame.type == 1 || frame.type == 2) {
                            this.pendingItem = frame;
                        }
                    }
                }
            }
        }
        // Advance while a later message exists. Otherwise finish and offer any pending item.
        if (this.currentIndex <= this.lastIndex - 1) {
            ++this.currentIndex;
            Game.screen.messageBox.showPlainMessage(this.messages[this.currentIndex].toCharArray());
        } else {
            last = true;
            if (this.pendingItem != null) {
                StringBuffer sb = new StringBuffer();
                StringTable table = StringTable.getInstance();
                table.appendTo((short)24, sb);
                sb.append(this.pendingItem.name);
                table.appendTo((short)114, sb);
                Game.screen.selectedItemId = this.pendingItem.id;
                Game.screen.messageBox.counter = 112;
                Game.screen.messageBox.showConfirm(sb.toString().toCharArray());
                this.pendingItem = null;
            }
        }
        return last;
    }

    public boolean isDone() {
        // With a chained step, this step and next must both be done.
        return this.next == null ? this.done : this.done && this.next.done;
    }

    public void enter() {
    }
}
