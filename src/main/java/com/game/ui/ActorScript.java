/*
 * Drives one scripted monster behaviour. load reads a nested condition tree from a stream and
 * flattens it into conditionCode, then reads a list of typed actions whose payloads go into
 * values. evaluate walks that flat code with the cursor codePos, so each node must consume exactly
 * the operands readCondition wrote for it. The action at a sprite's stateStep goes through
 * execute, enter, update and isReady, which keep their progress in the sprite's own fields such as
 * actionFrames, lastTick, bonusPercent and level. A static registry of (sprite, id) pairs with
 * frame deadlines, filled by setWatched and queried by checkWatched, is shared by every instance.
 */
package com.game.ui;

import java.io.DataInputStream;
import java.io.IOException;

public class ActorScript {
    /**
     * Room for ten distinct sprite/id pairs at first. setWatched grows the arrays by ten when full.
     */
    static Monster[] watchedSprites = new Monster[10];
    /**
     * Parallel to watchedSprites: slot i of all four arrays describes one pair, so they must grow
     * and reset together.
     */
    static int[] watchedIds = new int[10];
    static int[] watchedBases = new int[10];
    static int[] watchedOffsets = new int[10];
    /**
     * Process-wide counter handed to each type 15 node by readCondition; nothing here resets it,
     * so each once-node loaded gets its own bit index.
     */
    static short nextOnceBit;
    /**
     * Set by condition type 14 to that node's second operand once its delay has passed.
     */
    static int lastValue;
    /**
     * Number of used slots in the watched arrays; every lookup ignores slots past it.
     */
    static int watchedCount;
    /**
     * Flattened condition tree: slot 0 holds the top-level node count, then each node's type
     * followed by its operands, with child blocks inlined in place.
     */
    short[] conditionCode;
    /**
     * Type of each action, indexed by a sprite's stateStep; values holds the matching payload, or
     * null when the type reads none.
     */
    short[] actionTypes;
    Object[] values;
    /**
     * Read cursor into conditionCode while evalCondition runs; evaluate sets it to 1 before each
     * pass.
     */
    int codePos;

    // Reads a node count followed by that many condition nodes into out
    private int readBlock(DataInputStream in, short[] out, int pos) throws IOException {
        // read returns -1 at end of stream, which is stored as -1 and makes the loop run zero
        // times.
        int count = in.read();
        out[pos] = (short) count;
        pos++;
        for (int i = 0; i < count; i++) {
            pos = readCondition(in, out, pos);
        }
        return pos;
    }

    /**
     * Drops every watched pair by allocating fresh arrays rather than clearing the old ones.
     */
    public static void resetWatched() {
        watchedSprites = new Monster[10];
        watchedIds = new int[10];
        watchedBases = new int[10];
        watchedOffsets = new int[10];
        watchedCount = 0;
    }

    /**
     * Keeps one entry per (sprite, id) pair, with sprites compared by reference: a repeat call
     * overwrites base and offset in place, and a new pair is appended at watchedCount.
     */
    public static void setWatched(Monster sprite, int id, int base, int offset) {
        for (int i = 0; i < watchedCount; i++) {
            if (watchedSprites[i] == sprite && watchedIds[i] == id) {
                watchedBases[i] = base;
                watchedOffsets[i] = offset;
                return;
            }
        }
        if (watchedCount == watchedIds.length) {
            Monster[] sprites = new Monster[watchedCount + 10];
            System.arraycopy(watchedSprites, 0, sprites, 0, watchedCount);
            watchedSprites = sprites;
            watchedIds = grow(watchedIds);
            watchedBases = grow(watchedBases);
            watchedOffsets = grow(watchedOffsets);
        }
        watchedSprites[watchedCount] = sprite;
        watchedIds[watchedCount] = id;
        watchedBases[watchedCount] = base;
        watchedOffsets[watchedCount] = offset;
        watchedCount++;
    }

    /**
     * Returns a copy of old with ten more zeroed slots at the end.
     */
    private static int[] grow(int[] old) {
        int[] a = new int[old.length + 10];
        System.arraycopy(old, 0, a, 0, old.length);
        return a;
    }

    /**
     * Reads one action: a type byte into actionTypes[pos], then a payload whose layout depends on
     * the type, stored in values[pos]. Types with no case here, such as 0, 1, 14 and 18 to 21,
     * read nothing more and leave values[pos] null.
     */
    private void readValue(DataInputStream in, int pos) throws IOException {
        int type = in.read();
        actionTypes[pos] = (short) type;
        switch (type) {
            case 8: {
                int val = in.readInt();
                values[pos] = new Integer(val);
                break;
            }
            case 23: {
                // Two shorts packed as the high and low halves; execute reads the high half as x
                // and the low half, unsigned, as y. For example 200 and 96 give 0x00C80060.
                int packed = in.readShort() << 16 | (in.readShort() & 0xFFFF);
                values[pos] = new Integer(packed);
                break;
            }
            case 9: {
                boolean val = in.readBoolean();
                values[pos] = new Boolean(val);
                break;
            }
            case 26: {
                boolean val = in.readBoolean();
                values[pos] = new Boolean(val);
                break;
            }
            case 27: {
                short hi = in.readShort();
                short mid = in.readShort();
                short lo = in.readShort();
                // mid lands in bits 8 to 15 and lo is cut to its low byte; execute splits the
                // result into a Registry id, a sequence and a frame count. For example 5, 2 and 30
                // give 0x0005021E.
                values[pos] = new Integer(hi << 16 | mid << 8 | lo & 0xFF);
                break;
            }
            case 28: {
                String label = in.readUTF();
                short level = in.readShort();
                // Stored as label|level so execute can split it at the first bar; for example
                // guard and 3 become guard|3.
                values[pos] = (new StringBuilder()).append(label).append("|").append(level).toString();
                break;
            }
            case 10: {
                boolean val = in.readBoolean();
                values[pos] = new Boolean(val);
                break;
            }
            case 12: {
                SpawnGroup spawn = new SpawnGroup();
                spawn.load(in);
                values[pos] = spawn;
                break;
            }
            case 22: {
                Schedule sched = new Schedule();
                sched.read(in);
                values[pos] = sched;
                break;
            }
            case 11: {
                ItemSpawner items = new ItemSpawner();
                items.readItems(in);
                values[pos] = items;
                break;
            }
            case 24: {
                TextLayout text = new TextLayout();
                text.readFrom(in);
                values[pos] = text;
                break;
            }
            case 6: {
                MoveParams mp = new MoveParams();
                mp.read(in);
                values[pos] = mp;
                break;
            }
            case 25: {
                String id = in.readUTF();
                values[pos] = new ScriptPlayer(id);
                break;
            }
        }
    }

    /**
     * Finds the first entry for this sprite and event and reports whether its deadline, base plus
     * the screen's startFrame plus offset, is still ahead. For example base 100, offset 20 and
     * startFrame 500 stay true until frameCount reaches 620. No matching entry gives false.
     */
    public static boolean checkWatched(Monster sprite, int eventId) {
        if (watchedCount == 0) {
            return false;
        }
        for (int i = 0; i < watchedCount; i++) {
            if (watchedSprites[i] == sprite && eventId == watchedIds[i]) {
                return GameCanvas.frameCount < watchedBases[i] + Game.screen.startFrame + watchedOffsets[i];
            }
        }
        return false;
    }

    // Flattens one condition node and its operands into out, returning the next free slot
    private int readCondition(DataInputStream in, short[] out, int pos) throws IOException {
        // Writes the type first, then the operands listed by the cases; types without a case, such
        // as 1, 5, 9, 10 and 11, carry no operands.
        short type = (short) in.read();
        out[pos] = type;
        pos++;
        switch (type) {
            case 6:
            case 2:
            case 13:
                pos = readFlag(in, out, pos);
                break;
            case 17:
                out[pos] = in.readBoolean() ? (short) 1 : (short) 0;
                pos++;
                break;
            case 7:
                out[pos] = in.readShort();
                pos++;
                break;
            case 12:
                out[pos] = in.readShort();
                pos++;
                pos = readFlag(in, out, pos);
                break;
            case 14: {
                // Stored as the byte times ten, so 0 to 2550; a byte of 3 becomes 30.
                // evalCondition uses the first value as a frame delay and copies the second to
                // lastValue.
                short min = (short) ((in.readByte() & 0xFF) * 10);
                out[pos] = min;
                pos++;
                short max = (short) ((in.readByte() & 0xFF) * 10);
                out[pos] = max;
                pos++;
                break;
            }
            case 15:
                // This node reads nothing from the stream. It takes a process-wide sequence number
                // instead, which later serves as a bit index into the sprite's onceFlags.
                out[pos] = nextOnceBit;
                pos++;
                nextOnceBit++;
                break;
            case 0:
            case 16: {
                short x = in.readShort();
                out[pos] = x;
                pos++;
                short y = in.readShort();
                out[pos] = y;
                pos++;
                break;
            }
            case 3:
            case 4:
                // AND and OR nodes nest a full block, count then children, which is why readBlock
                // and readCondition call each other.
                pos = readBlock(in, out, pos);
                break;
        }
        return pos;
    }

    /**
     * Sets the sprite's target next to the hero's tile on the given side (0 row - 1, 1 row + 1, 2
     * column - 1, 3 column + 1) and its direction to the paired value (1, 0, 3, 2). The coordinate
     * that moves snaps to the centre of the neighbouring tile while the other keeps the hero's
     * exact pixel; hero y 50 is row 3, so side 0 targets y (2 << 4) + 8 = 40.
     */
    private void targetBesideHero(Monster sprite, int direction) {
        int heroX = Game.hero.posX;
        int heroY = Game.hero.posY;
        int heroCol = heroX >> 4;
        int heroRow = heroY >> 4;
        if (direction == 0) {
            sprite.targetX = heroX;
            sprite.targetY = (heroRow - 1 << 4) + 8;
            sprite.direction = 1;
        }
        if (direction == 1) {
            sprite.targetX = heroX;
            sprite.targetY = (heroRow + 1 << 4) + 8;
            sprite.direction = 0;
        }
        if (direction == 2) {
            sprite.targetX = (heroCol - 1 << 4) + 8;
            sprite.targetY = heroY;
            sprite.direction = 3;
        }
        if (direction == 3) {
            sprite.targetX = (heroCol + 1 << 4) + 8;
            sprite.targetY = heroY;
            sprite.direction = 2;
        }
    }

    /**
     * Stores a boolean as 1 or 0 in one slot and returns the next free slot.
     */
    private int readFlag(DataInputStream in, short[] out, int pos) throws IOException {
        out[pos] = (short) (in.readBoolean() ? 1 : 0);
        return pos + 1;
    }

    /**
     * Evaluates the node at codePos against the sprite, moving codePos past its type and every
     * operand even when the outcome is already known. Types without a case read no operands and
     * give false.
     */
    private boolean evalCondition(Monster sprite) {
        boolean result = false;
        short type = conditionCode[codePos];
        codePos++;
        switch (type) {
            default:
                break;

            case 9:
                result = sprite.spawned;
                break;

            case 10:
                result = !sprite.spawned;
                break;

            case 0:
                result = false;
                short range = conditionCode[codePos];
                codePos++;
                short minRange = conditionCode[codePos];
                codePos++;
                int hx = Game.hero.posX;
                int hy = Game.hero.posY;
                int dx = Math.abs(sprite.posX - hx);
                int dy = Math.abs(sprite.posY - hy);
                // When the hero is mounted, distances are measured to the mount instead.
                if (Game.hero.isMounted()) {
                    dx = Math.abs(sprite.posX - Game.hero.mount.posX);
                    dy = Math.abs(sprite.posY - Game.hero.mount.posY);
                }
                // True when the sprite is at least range away on either axis; a nonzero minRange
                // also caps both distances. With range 32 and minRange 64, dx 40 and dy 10 pass,
                // while dx 70 fails the cap.
                if (dx >= range || dy >= range) {
                    if (minRange == 0) {
                        result = true;
                    } else if (dx <= minRange && dy <= minRange) {
                        result = true;
                    }
                }
                break;

            case 1:
                if (sprite.state == 2) {
                    result = true;
                }
                break;

            case 16:
                short wx = conditionCode[codePos];
                codePos++;
                short wy = conditionCode[codePos];
                codePos++;
                // Within 4 pixels of the stored point on both axes, so 3 pixels off counts and 4
                // does not.
                if (Math.abs(sprite.posX - wx) < 4 && Math.abs(sprite.posY - wy) < 4) {
                    result = true;
                }
                break;

            case 17:
                short watchMode = conditionCode[codePos];
                codePos++;
                if (watchMode == 0) {
                    result = !sprite.isMounted();
                } else {
                    result = sprite.isMounted();
                }
                break;

            case 11:
                result = false;
                // A hero at level 10 or above makes this test fail.
                if (Game.hero.getLevel() >= 10) {
                    break;
                }
                int rangeVal = 2;
                int tileX = sprite.posX >> 4;
                int tileY = sprite.posY >> 4;
                // every tile of the 5x5 area around the sprite, corners excluded, must be passable
                for (int i = tileX - rangeVal; i <= tileX + rangeVal; i++) {
                    for (int row = tileY - rangeVal; row <= tileY + rangeVal; row++) {
                        if ((i == tileX - rangeVal && row == tileY - rangeVal)
                                || (i == tileX + rangeVal && row == tileY - rangeVal)
                                || (i == tileX - rangeVal && row == tileY + rangeVal)
                                || (i == tileX + rangeVal && row == tileY + rangeVal)
                                || Game.map.isWalkable(i, row)) {
                            continue;
                        }
                        // Returning early leaves codePos correct because this node has no operands
                        // to skip.
                        return result;
                    }
                }
                result = true;
                break;

            // A one-shot test: it is true the first time this node runs for a sprite, because it
            // then sets bit idx in onceFlags. After that it stays false for that sprite.
            case 15:
                short idx = conditionCode[codePos];
                codePos++;
                long mask = sprite.onceFlags >>> idx & 1L;
                if (mask == 0L) {
                    sprite.onceFlags |= 1 << idx;
                    result = true;
                } else {
                    result = false;
                }
                break;

            case 7:
                short chance = conditionCode[codePos];
                codePos++;
                if (Game.random(0, 100) <= chance) {
                    result = true;
                } else {
                    result = false;
                }
                break;

            case 14:
                // Both operands are read as unsigned 16 bits; the first is a frame count measured
                // from the screen's startFrame, and once it has passed, the second goes to
                // lastValue. With operands 30 and 50 the node turns true 30 frames after
                // startFrame and sets lastValue to 50.
                int delayLo = conditionCode[codePos] & 0xFFFF;
                codePos++;
                long delayHi = (long) conditionCode[codePos] & 0xFFFFL;
                codePos++;
                result = false;
                if (GameCanvas.frameCount - Game.screen.startFrame >= delayLo) {
                    lastValue = (int) (-1L & delayHi);
                    result = true;
                }
                break;

            case 6:
                short flag = conditionCode[codePos];
                codePos++;
                result = false;
                if (Game.hero.getLevel() == 1 && flag == 1 && Game.hero.state == 0) {
                    result = true;
                }
                break;

            case 2:
                short flag2 = conditionCode[codePos];
                codePos++;
                result = false;
                if (flag2 == 1 && Game.hero.state == 3) {
                    result = true;
                }
                break;

            case 12:
                short threshold = conditionCode[codePos];
                codePos++;
                short direction = conditionCode[codePos];
                codePos++;
                if (direction == 1) {
                    result = false;
                    // direction 1 asks for hpPercent at or above threshold, any other value for
                    // strictly below; with threshold 50, hpPercent 50 passes only the first form.
                    if (sprite.hpPercent >= threshold) {
                        result = true;
                    }
                } else {
                    result = false;
                    if (sprite.hpPercent < threshold) {
                        result = true;
                    }
                }
                break;

            case 13:
                short axis = conditionCode[codePos];
                codePos++;
                int fx = Game.hero.posX;
                int fy = Game.hero.posY;
                if (Game.hero.isMounted()) {
                    fx = Game.hero.mount.posX;
                    fy = Game.hero.mount.posY;
                }
                int ddx = Math.abs(sprite.posX - fx);
                int ddy = Math.abs(sprite.posY - fy);
                // Swapping so ddx is the shorter side lets one test cover both axes.
                if (ddx > ddy) {
                    int swap = ddx;
                    ddx = ddy;
                    ddy = swap;
                }
                // near a horizontal or vertical line when the short side is at most 0.4 of the long side
                if (ddy == 0) {
                    // ddy is the larger distance, so zero here means both are zero; the same spot
                    // counts as aligned.
                    result = false;
                    if (axis == 1) {
                        result = true;
                    }
                } else if (ddx + ((ddx << 3) + ddx) <= ddy << 2) {
                    result = false;
                    if (axis == 1) {
                        result = true;
                    }
                } else {
                    result = false;
                    if (axis != 1) {
                        result = true;
                    }
                }
                break;

            case 3:
                short andCount = conditionCode[codePos];
                codePos++;
                result = true;
                // Every child runs even after one fails, because each must move codePos past its
                // own operands; stopping early would leave codePos inside the tree.
                for (int j = 0; j < andCount; j++) {
                    if (!evalCondition(sprite)) {
                        result = false;
                    }
                }
                break;

            case 4:
                short orCount = conditionCode[codePos];
                codePos++;
                result = false;
                // As with AND, all children run so codePos ends after the last one.
                for (int k = 0; k < orCount; k++) {
                    if (evalCondition(sprite)) {
                        result = true;
                    }
                }
                break;

            case 5:
                result = true;
                break;
        }
        return result;
    }

    public void load(DataInputStream in) throws IOException {
        // The flattened condition code must fit in 100 shorts; a longer tree throws
        // ArrayIndexOutOfBoundsException while reading.
        short[] scratch = new short[100];
        int condLen = readBlock(in, scratch, 0);
        conditionCode = new short[condLen];
        System.arraycopy(scratch, 0, conditionCode, 0, condLen);
        // One byte gives the action count, so a script holds at most 255 actions; each action's
        // index is the stateStep value that selects it.
        int actionCount = in.read();
        actionTypes = new short[actionCount];
        values = new Object[actionCount];
        for (int i = 0; i < actionCount; i++) {
            readValue(in, i);
        }
    }

    /**
     * All top-level nodes must pass, and the first failure ends the walk without skipping the
     * rest, since the next call resets codePos. Zero top-level nodes always pass.
     */
    public boolean evaluate(Monster sprite) {
        boolean pass = false;
        short condCount = conditionCode[0];
        codePos = 1;
        for (int i = 0; i < condCount; i++) {
            if (!evalCondition(sprite)) {
                return pass;
            }
        }
        pass = true;
        return pass;
    }

    /**
     * Each case is the completion test for the action at sprite.stateStep. Types not listed are
     * never ready.
     */
    public boolean isReady(Monster sprite) {
        boolean ready = true;
        int pos = sprite.stateStep;
        switch (actionTypes[pos]) {

            case 0: {
                // Asks the map for the next step toward the hero's tile; only when that step
                // matches the sprite's current direction does readiness wait for the animation,
                // otherwise the action is ready at once.
                int direction = Game.map.findPath(sprite,
                        sprite.posX >> 4,
                        sprite.posY >> 4,
                        Game.hero.posX >> 4,
                        Game.hero.posY >> 4,
                        sprite.template.blocked);
                if (direction == sprite.direction) {
                    ready = sprite.isAnimationFinished();
                }
                break;
            }

            case 8:
                // Waits until actionFrames frames have passed since lastTick; with actionFrames 20
                // and lastTick 100, it holds until frameCount 120.
                if (GameCanvas.frameCount - sprite.lastTick < sprite.actionFrames) {
                    ready = false;
                }
                break;

            case 1:
                // The spin started in execute counts direction up from 0 in update, so it ends
                // once direction is 3 and that animation has finished.
                if (sprite.direction == 3 && sprite.isAnimationFinished()) {

                } else {
                    ready = false;
                }
                break;

            case 18:
            case 19:
                ready = sprite.isAnimationFinished();
                break;

            case 21:
                // homePos holds x in the high 16 bits and y in the low 16 bits, both read back
                // unsigned. For example, x 100 and y 40 is 0x00640028.
                int saveX = sprite.homePos >> 16 & 0xFFFF;
                int saveY = sprite.homePos & 0xFFFF;
                if (saveX != sprite.posX || saveY != sprite.posY) {
                    ready = false;
                }
                break;

            case 25:
                // A finished death script is cleared so later checks see null; with no script at
                // all the step is ready.
                if (sprite.deathScript != null) {
                    if (sprite.deathScript.isFinished()) {
                        sprite.deathScript = null;
                    } else {
                        ready = false;
                    }
                }
                break;

            case 22:
                // A nonzero actionFrames makes this a timed wait; otherwise it ends only when the
                // sprite stands exactly on the schedule target.
                if (sprite.actionFrames > 0) {
                    if (GameCanvas.frameCount - sprite.lastTick < sprite.actionFrames) {
                        ready = false;
                    }
                    break;
                }
                Schedule sched = (Schedule) values[pos];
                if (sprite.posX != sched.targetX || sprite.posY != sched.targetY) {
                    ready = false;
                }
                break;

            case 27:
                if (sprite.dialog != null) {
                    // Waits until the dialog animation's frame reaches the count that execute
                    // unpacked into sleepTimer.
                    if (sprite.dialog.frame < sprite.sleepTimer) {
                        ready = false;
                    }
                }
                break;

            case 28:
                // update counts level down once per call, so this step lasts that many updates.
                if (sprite.level > 0) {
                    ready = false;
                }
                break;

            case 6:
                // With no duration set the attack ends with its animation; otherwise after
                // actionFrames frames since lastTick.
                if (sprite.actionFrames == 0) {
                    if (!sprite.isAnimationFinished()) {
                        ready = false;
                    }
                } else if (GameCanvas.frameCount - sprite.lastTick < sprite.actionFrames) {
                    ready = false;
                }
                break;

            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
            case 20:
            case 23:
            case 24:
            case 26:
                // These actions take full effect inside execute, so they report ready at once.
                break;

            default:
                ready = false;
                break;
        }
        return ready;
    }

    /**
     * Resets sprite fields for the action at stateStep: movement-style actions switch to state 2,
     * an attack clears its striking flag, timer and bonus, a spin restores the direction that
     * execute saved in bonusPercent, and a death-script step drops any earlier script.
     */
    public void enter(Monster sprite) {
        int pos = sprite.stateStep;
        switch (actionTypes[pos]) {
            default:
                break;

            case 18:
            case 19:
            case 21:
            case 22:
            case 0:
                sprite.state = 2;
                sprite.refresh();
                break;

            case 6:
                sprite.striking = false;
                sprite.actionFrames = 0;
                sprite.bonusPercent = 0;
                sprite.state = 2;
                sprite.refresh();
                sprite.updateTarget();
                break;

            case 1:
                sprite.direction = sprite.bonusPercent;
                sprite.refresh();
                break;

            case 25:
                sprite.deathScript = null;
                break;
        }
    }

    /**
     * Per-call work for the action at stateStep; only spin, return-home, schedule and follow
     * actions do anything here.
     */
    public void update(Monster sprite) {
        int pos = sprite.stateStep;
        switch (actionTypes[pos]) {
            case 1:
                // Each time actionFrames has passed since lastTick the spin moves to the next
                // direction; lastTick is not changed here, so the pace depends on where it is set.
                if (GameCanvas.frameCount - sprite.lastTick >= sprite.actionFrames) {
                    sprite.direction++;
                    sprite.refresh();
                }
                break;

            case 21:
                int savedX = sprite.homePos >> 16 & 0xFFFF;
                int savedY = sprite.homePos & 0xFFFF;
                sprite.steerToward(savedX, savedY);
                break;

            case 22:
                Schedule sched = (Schedule) values[pos];
                if (sprite.actionFrames == 0) {
                    sprite.steerToward(sched.targetX, sched.targetY);
                    break;
                }
                sprite.steerToward(sched.targetX, sched.targetY);
                break;

            case 28:
                // Looks up the NPC named by the label that execute split from the payload, falling
                // back to the hero, and snaps onto its position while level counts down to 0 for
                // isReady.
                BaseSprite target = GameState.getInstance().findNpc(
                        sprite.label);
                if (target == null) {
                    target = Game.hero;
                }
                sprite.setPosition(target.posX, target.posY);
                sprite.level--;
                break;
        }
    }

    /**
     * Starts the action at stateStep: records the current frame in nextTick and the action type in
     * statusType, then applies the type's effect. Nothing happens before load has filled
     * actionTypes.
     */
    public void execute(Monster sprite) {
        if (actionTypes != null) {
            int pos = sprite.stateStep;
            short actionType = actionTypes[pos];
            sprite.nextTick = GameCanvas.frameCount;
            sprite.statusType = actionType;
            switch (actionType) {

                case 0: {
                    int targetX = Game.hero.posX;
                    int targetY = Game.hero.posY;
                    sprite.walkToward(targetX, targetY);
                    break;
                }

                case 11:
                    ItemSpawner items = (ItemSpawner) values[pos];
                    items.spawnItems(sprite);
                    break;

                case 14:
                    int hx = Game.hero.posX;
                    int hy = Game.hero.posY;
                    int hdir = Game.hero.direction;
                    int hcol = hx >> 4;
                    int hrow = hy >> 4;
                    boolean canUp = Game.map.isWalkable(hcol, hrow - 1);
                    boolean canDown = Game.map.isWalkable(hcol, hrow + 1);
                    boolean canLeft = Game.map.isWalkable(hcol - 1, hrow);
                    boolean canRight = Game.map.isWalkable(hcol + 1, hrow);
                    // Acts only when at least one tile beside the hero is walkable; 10 marks that
                    // no side has been picked yet.
                    if (canUp || canDown || canLeft || canRight) {
                        sprite.direction = 10;
                        // The side the hero is facing is preferred when it is walkable.
                        if (hdir == 0 && canUp) {
                            sprite.direction = 1;
                            targetBesideHero(sprite, 0);
                        } else if (hdir == 1 && canDown) {
                            sprite.direction = 0;
                            targetBesideHero(sprite, 1);
                        } else if (hdir == 2 && canLeft) {
                            sprite.direction = 3;
                            targetBesideHero(sprite, 2);
                        } else if (hdir == 3 && canRight) {
                            sprite.direction = 2;
                            targetBesideHero(sprite, 3);
                        }
                        // With no preferred side, a random direction is drawn, then each walkable
                        // side is tried in the order row - 1, row + 1, column - 1, column + 1;
                        // each call overwrites target and direction, so the last walkable side in
                        // that order wins.
                        if (sprite.direction == 10) {
                            sprite.direction = Game.random(0, 3);
                            if (canUp) {
                                targetBesideHero(sprite, 0);
                            }
                            if (canDown) {
                                targetBesideHero(sprite, 1);
                            }
                            if (canLeft) {
                                targetBesideHero(sprite, 2);
                            }
                            if (canRight) {
                                targetBesideHero(sprite, 3);
                            }
                        }
                        // The sprite is placed on the target at once instead of walking there.
                        sprite.setPosition(sprite.targetX, sprite.targetY);
                    }
                    break;

                case 24:
                    // The payload object itself becomes the screen's board, so every sprite
                    // running this step shares it.
                    Game.screen.board = (TextLayout) values[pos];
                    Game.screen.comboCount = 0;
                    break;

                case 6:
                    MoveParams mp = (MoveParams) values[pos];
                    int heroDeltaX = sprite.posX - Game.hero.posX;
                    int heroDeltaY = sprite.posY - Game.hero.posY;
                    // The mount stands in for the hero only when the sprite itself is not mounted.
                    if (Game.hero.isMounted() && !sprite.isMounted()) {
                        heroDeltaX = sprite.posX - Game.hero.mount.posX;
                        heroDeltaY = sprite.posY - Game.hero.mount.posY;
                    }
                    // Faces the hero along the axis with the larger distance; a positive y
                    // difference gives direction 0 and a positive x difference direction 2.
                    if (Math.abs(heroDeltaX) < Math.abs(heroDeltaY)) {
                        sprite.direction = heroDeltaY > 0 ? 0 : 1;
                    } else {
                        sprite.direction = heroDeltaX > 0 ? 2 : 3;
                    }
                    sprite.state = 0;
                    sprite.attackId = mp.attackId;
                    sprite.deathEffect = mp.deathEffect;
                    sprite.setInvincible(mp.invincible);
                    sprite.setBusy(true);
                    sprite.prepareAttack();
                    sprite.beginAttack();
                    sprite.striking = mp.invincible;
                    sprite.bonusPercent = mp.bonusPercent;
                    // Milliseconds are divided by 100, so 1500 becomes an actionFrames of 15.
                    sprite.actionFrames = mp.durationMillis / 100;
                    break;

                case 8:
                    int delay = (Integer) values[pos];
                    // The payload is milliseconds; 2000 becomes 20 frames of waiting in isReady.
                    sprite.actionFrames = delay / 100;
                    break;

                case 12:
                    SpawnGroup group = (SpawnGroup) values[pos];
                    group.spawn(sprite);
                    break;

                case 9:
                    sprite.canAct = (Boolean) values[pos];
                    break;

                case 10:
                    sprite.canMove = (Boolean) values[pos];
                    break;

                case 1:
                    // Saves the current direction so that enter can restore it, then starts a spin
                    // from direction 0. update advances it each time actionFrames has elapsed.
                    sprite.actionFrames = Game.random(5, 20);
                    sprite.bonusPercent = sprite.direction;
                    sprite.direction = 0;
                    sprite.state = 2;
                    sprite.refresh();
                    break;

                case 18:
                    int face = 3;
                    int alt = 0;
                    // face is the horizontal candidate and alt the vertical one, chosen by which
                    // side of the hero the sprite is on; the larger distance picks between them,
                    // but a sprite already facing either keeps its direction. A sprite 10 left of
                    // and 40 above the hero gets 0, unless it already faces 2 or 0.
                    if (sprite.posX < Game.hero.posX) {
                        face = 2;
                    }
                    if (sprite.posY >= Game.hero.posY) {
                        alt = 1;
                    }
                    int axisFace = face;
                    if (Math.abs(sprite.posX - Game.hero.posX)
                            < Math.abs(sprite.posY - Game.hero.posY)) {
                        axisFace = alt;
                    }
                    int cur = sprite.direction;
                    if (cur == face || cur == alt) {
                        axisFace = cur;
                    }
                    sprite.direction = axisFace;
                    sprite.state = 1;
                    sprite.refresh();
                    break;

                case 19:
                    sprite.chooseDirection();
                    break;

                case 21:
                    int bx = sprite.homePos >> 16 & 0xFFFF;
                    int by = sprite.homePos & 0xFFFF;
                    sprite.walkToward(bx, by);
                    break;

                case 22:
                    Schedule sched = (Schedule) values[pos];
                    // actionFrames comes from the schedule's milliseconds, so 1500 gives 15; when
                    // the schedule is enabled with a nonzero delay, its target becomes 60 pixels
                    // above the hero's y. The Schedule lives in this script's values, so that
                    // target is shared by every sprite running this step.
                    sprite.actionFrames = sched.delayMillis / 100;
                    if (sched.enabled && sched.delayMillis != 0) {
                        sched.targetX = Game.hero.posX;
                        sched.targetY = Game.hero.posY - 60;
                    }
                    sprite.walkToward(sched.targetX, sched.targetY);
                    break;

                case 20:
                    GameState.getInstance().removeNpc(sprite);
                    sprite.addToManager();
                    break;

                case 23:
                    int packed = (Integer) values[pos];
                    // Zero means the hero's current position; otherwise the high half, signed, is
                    // x and the low half, unsigned, is y.
                    if (packed == 0) {
                        sprite.setPosition(Game.hero.posX, Game.hero.posY);
                    } else {
                        int tx = packed >> 16;
                        int ty = packed & 0xFFFF;
                        sprite.setPosition(tx, ty);
                    }
                    break;

                case 27:
                    int animVal = (Integer) values[pos];
                    sprite.dialog = new Animation2();
                    // Bits 16 to 31 choose what Registry loads into the new animation, bits 8 to
                    // 15 its sequence, and the low byte becomes sleepTimer, the frame isReady
                    // waits for.
                    Registry.getInstance().load(
                            (short) (animVal >> 16 & 0xFFFF),
                            sprite.dialog);
                    sprite.dialog.sequence = (short) (animVal >> 8 & 0xFF);
                    sprite.dialog.posX = sprite.posX;
                    sprite.dialog.posY = sprite.posY;
                    sprite.dialog.rewind();
                    sprite.sleepTimer = animVal & 0xFF;
                    break;

                case 25:
                    // The ScriptPlayer is the single one stored in this script's values, so it is
                    // reset and installed as the game's running script on every execution.
                    sprite.deathScript = (ScriptPlayer) values[pos];
                    sprite.deathScript.reset();
                    Game.script = sprite.deathScript;
                    break;

                case 26:
                    sprite.passive = (Boolean) values[pos];
                    break;

                case 28:
                    String info = (String) values[pos];
                    // Splits at the first bar: the label names the NPC to follow and the level is
                    // the number of update calls isReady waits for.
                    sprite.label = info.substring(0, info.indexOf("|"));
                    sprite.level = Integer.parseInt(
                            info.substring(info.indexOf("|") + 1));
                    sprite.state = 2;
                    sprite.refresh();
                    break;
            }
        }
    }
}
