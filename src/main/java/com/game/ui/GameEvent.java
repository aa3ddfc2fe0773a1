/*
 * Holds one event record read from a binary stream, and adds or removes its effect script's
 * bonuses on the hero. readFull() discards a leading byte, then uses readBase() for label, text,
 * priority, kind, value, script and position, then reads the animations, flags, a status effect,
 * weight and an optional byte. The script is rewritten at load into a uniform layout so that
 * apply() and undo() can walk it with the shared static reader, which each call re-points with
 * setData first. running keeps the bonuses from being added twice or removed twice.
 */
package com.game.ui;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GameEvent {
    public char[] label;
    public char[] text;
    public int priority;
    public int kind;
    public int value;
    public int weight;
    /**
     * This is the width tag from readValue(): 1 means the value is a short and 4 a byte. Any other
     * tag leaves value unchanged.
     */
    public int valueType;
    public Animation animation;
    public Animation postCondition;
    public int posX;
    public int posY;
    public int optional;
    public boolean repeatable;
    public boolean hidden;
    public int category;
    public int depth;
    public boolean enabled;
    public byte[] script;
    StatusEffect effect;
    /**
     * This is true between apply() and undo(), so a repeated call to either one does nothing.
     */
    boolean running;
    /**
     * One reader shared by every event to walk script bytes; it holds no per-event state between
     * calls.
     */
    static DataReader reader;

    static {
        GameEvent.reader = new DataReader();
    }

    private void readValue(DataInputStream dis) throws IOException {
        // Masked to 0..255 so that a tag byte above 127 is not read as negative.
        this.valueType = (dis.readByte() & 255);
        switch (this.valueType) {
            case 1: {
                this.value = dis.readShort();
                break;
            }
            case 4: {
                this.value = dis.readByte();
                break;
            }
        }
    }

    // Copies the effect script into a buffer in which every argument is widened to a short
    private void readScript(DataInputStream dis) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        byte size = dis.readByte();
        dos.writeByte(size);
        for (int i = 0; i < size; ++i) {
            // Each op byte is copied unchanged. Its arguments follow in the layout that apply()
            // and undo() read back.
            int op = dis.readByte() & 255;
            dos.writeByte(op);
            switch (op) {
                case 0: {
                    dos.writeShort(dis.readShort() & 65535);
                    break;
                }
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13: {
                    dos.writeShort(dis.readShort());
                    break;
                }
                // Op 1 stores its level as a byte, and the level is widened to a short so every
                // argument in the rewritten script is two bytes. Example: skill 5 and level 3
                // become 00 05 00 03.
                case 1: {
                    short skillId = dis.readShort();
                    byte lvl = dis.readByte();
                    dos.writeShort(skillId);
                    dos.writeShort(lvl);
                    break;
                }
                // Op 14 carries two shorts and is copied as is. Ops not listed, such as 3 or 8,
                // are copied with no argument, so the input must carry none for them.
                case 14: {
                    short effectId = dis.readShort();
                    short val = dis.readShort();
                    dos.writeShort(effectId);
                    dos.writeShort(val);
                }
            }
        }
        this.script = bos.toByteArray();
    }

    private void readEffect(DataInputStream dis) throws IOException {
        this.effect = StatusEffect.read(dis);
    }

    /**
     * Reverses apply() by walking the same script and subtracting the attack percent and the crit,
     * dodge and extra aura bonuses. It still reads and discards the arguments of ops it does not
     * reverse, so the cursor stays on the next op.
     */
    public void undo() {
        if (this.running) {
            this.running = false;
            GameEvent.reader.setData(this.script);
            // The first byte of the rewritten script is the op count.
            int size = GameEvent.reader.readByte();
            Hero hero = Game.hero;
            for (int i = 0; i < size; ++i) {
                int op = GameEvent.reader.readByte() & 255;
                switch (op) {
                    case 0: {
                        // Read as unsigned to match apply(), so a stored 0xFFFF is added and
                        // removed as 65535, not -1.
                        int delta = GameEvent.reader.readShort() & 65535;
                        hero.attackBonusPercent -= delta;
                        hero.recalcStats();
                        break;
                    }
                    case 2:
                    case 4:
                    case 11:
                    case 12: {
                        // These arguments have no effect here, but they are read so the cursor
                        // reaches the next op byte.
                        GameEvent.reader.readShort();
                        break;
                    }
                    case 1: {
                        GameEvent.reader.readShort();
                        GameEvent.reader.readShort();
                        break;
                    }
                    case 5:
                    case 10: {
                        GameEvent.reader.readShort();
                        hero.recalcStats();
                        break;
                    }
                    case 13: {
                        GameEvent.reader.readShort();
                        break;
                    }
                    case 6: {
                        short v = GameEvent.reader.readShort();
                        hero.auraCritBonus -= v;
                        hero.recalcStats();
                        break;
                    }
                    case 7: {
                        short v = GameEvent.reader.readShort();
                        hero.auraDodgeBonus -= v;
                        hero.recalcStats();
                        break;
                    }
                    case 9: {
                        short v = GameEvent.reader.readShort();
                        hero.auraExtraBonus -= v;
                        break;
                    }
                    case 14: {
                        GameEvent.reader.readShort();
                        GameEvent.reader.readShort();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reads the common header fields in stream order. A failure partway through is only printed,
     * so the fields read so far are set and the rest keep their previous values.
     */
    public void readBase(DataInputStream dis) {
        try {
            this.label = dis.readUTF().toCharArray();
            this.text = dis.readUTF().toCharArray();
            this.priority = (dis.readByte() & 255);
            // kind is kept as a signed byte, while priority is masked to 0..255.
            this.kind = dis.readByte();
            this.readValue(dis);
            this.readScript(dis);
            this.posX = dis.readShort();
            this.posY = dis.readShort();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the script's bonuses to the hero once; a second call before undo() does nothing. Each
     * stat change calls recalcStats(), except op 9, whose extra aura bonus is only stored.
     */
    public void apply() {
        if (!this.running) {
            this.running = true;
            GameEvent.reader.setData(this.script);
            int size = GameEvent.reader.readByte();
            Hero hero = Game.hero;
            for (int i = 0; i < size; ++i) {
                int op = GameEvent.reader.readByte() & 255;
                switch (op) {
                    case 0: {
                        int bonus = GameEvent.reader.readShort() & 65535;
                        hero.attackBonusPercent += bonus;
                        hero.recalcStats();
                        break;
                    }
                    case 2:
                    case 4:
                    case 11:
                    case 12: {
                        GameEvent.reader.readShort();
                        break;
                    }
                    case 1: {
                        GameEvent.reader.readShort();
                        GameEvent.reader.readShort();
                        break;
                    }
                    case 5:
                    case 10: {
                        GameEvent.reader.readShort();
                        break;
                    }
                    case 13: {
                        GameEvent.reader.readShort();
                        break;
                    }
                    case 6: {
                        int v = GameEvent.reader.readShort();
                        hero.auraCritBonus += v;
                        hero.recalcStats();
                        break;
                    }
                    case 7: {
                        int v = GameEvent.reader.readShort();
                        hero.auraDodgeBonus += v;
                        hero.recalcStats();
                        break;
                    }
                    case 9: {
                        int v = GameEvent.reader.readShort();
                        hero.auraExtraBonus += v;
                        break;
                    }
                    case 14: {
                        GameEvent.reader.readShort();
                        GameEvent.reader.readShort();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reads the full record, consuming and dropping one byte before the base fields. Every read
     * must stay in the stream's exact order, or all the later fields shift.
     */
    public void readFull(DataInputStream dis) {
        try {
            dis.readByte();
            this.readBase(dis);
            this.animation = Animation.read(dis);
            // The post-condition animation is present only when this flag is true. Otherwise the
            // field keeps its previous value.
            boolean hasPost = dis.readBoolean();
            if (hasPost) {
                this.postCondition = Animation.read(dis);
            }
            this.repeatable = dis.readBoolean();
            this.hidden = dis.readBoolean();
            this.category = dis.readByte();
            this.readEffect(dis);
            this.weight = (dis.readByte() & 255);
            int hasOptional = dis.read() & 255;
            // A positive flag means one more unsigned byte gives optional. A zero flag leaves
            // optional unchanged.
            if (hasOptional > 0) {
                this.optional = (dis.read() & 255);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
