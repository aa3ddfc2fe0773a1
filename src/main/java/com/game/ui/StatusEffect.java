/*
 * Holds one combat status effect, decoded from a type byte followed by type-specific fields, with
 * the same layout whether read from a DataReader or a DataInputStream. A decoded effect acts as a
 * template: rollCopy makes a live copy stamped with the current frame in startTick. Each apply
 * call then compares GameCanvas.frameCount with startTick to expire the effect through release or
 * to run its per-type behaviour. Type 5 works only through drainCurrentHp, and draw overlays
 * shared panel sprites for types 1 and 3. All behaviour reads or changes shared game state through
 * Game.hero, Game.screen and GameCanvas.frameCount.
 */
package com.game.ui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class StatusEffect {

    /**
     * Type 0 makes the effect inactive when decoded; other types choose the behaviour in apply,
     * drainCurrentHp and draw.
     */
    public int type;
    /**
     * Frames the effect lasts, stored as the raw unsigned short divided by 100, so 1500 becomes
     * 15; 0 means apply never expires it.
     */
    public int delay;
    public int chance;
    public int amount;
    public int direction;
    /**
     * Added to chance only by rollCopy and never copied, so live copies start with 0.
     */
    public int bonusChance;
    public int startTick;
    public boolean active = true;

    public static StatusEffect read(DataInputStream in) throws IOException {
        StatusEffect e = new StatusEffect();
        e.readFromStream(in);
        return e;
    }

    // Pushes the player by amount toward direction (0 up, 1 down, 2 left, 3 right).
    private void pushHero() {
        // A direction outside 0..3 leaves the position unchanged, but the hero is still
        // rescheduled.
        int tx = Game.hero.posX;
        int ty = Game.hero.posY;
        switch (direction) {
            case 0: ty -= amount; break;
            case 1: ty += amount; break;
            case 2: tx -= amount; break;
            case 3: tx += amount; break;
        }
        Game.actorLayer.reschedule(Game.hero, tx, ty);
    }

    private void burnTarget(BaseSprite target) {
        // The mask is 0 on the first frame and then every 16 frames. Damage is amount percent of
        // the hero's attack, truncated: amount 50 and attack 80 deal 40.
        if (((GameCanvas.frameCount - startTick) & 15) == 0) {
            int dmg = amount * Game.hero.calcAttack() / 100;
            target.hp -= dmg;
            if (target.hp <= 0) {
                target.state = 7;
                target.refresh();
            }
            Game.screen.addFloatingNumber(target, dmg, false);
        }
    }

    private void freezeTarget(BaseSprite target) {
        // The target must be a Hero, or the cast throws ClassCastException.
        Hero hero = (Hero) target;
        hero.inputLocked = true;
        if (hero.state != 2) {
            hero.state = 2;
            hero.refresh();
        }
        // Bit 3 is clear for frame differences 0–7, 16–23 and so on, so damage lands on 8
        // consecutive frames in every 16. It uses the target's own attack, with no floating
        // number.
        if (((GameCanvas.frameCount - startTick) & 8) == 0) {
            int dmg = hero.attack * amount / 100;
            target.hp -= dmg;
            if (target.hp <= 0) {
                target.state = 7;
                target.refresh();
            }
        }
    }

    public String describe() {
        StringBuffer sb = new StringBuffer();
        // Only types 1 to 3 add a description after the chance text.
        sb.append("百分之").append(chance).append("几率");
        if (type == 1) sb.append("灼烧敌人");
        if (type == 2) sb.append("降低敌人速度");
        if (type == 3) sb.append("让敌人定身");
        return sb.toString();
    }

    /**
     * Undoes every type's state at once: slow (state 3 back to 2), stun and the hero input lock.
     */
    public void release(BaseSprite target) {
        if (target.state == 3) {
            target.state = 2;
            target.refresh();
        }
        target.stunned = false;
        Game.hero.inputLocked = false;
    }

    /**
     * Field layout per type must match readFromStream. Type 1 reads amount unsigned, while types
     * 2, 4 and 6 read it signed. A type outside 0..6 reads nothing more and stays active.
     */
    public void readFromReader(DataReader reader) {
        type = reader.readByte();
        switch (type) {
            case 0: active = false; break;
            case 1:
                amount = reader.readShort() & 0xffff;
                delay = (reader.readShort() & 0xffff) / 100;
                chance = reader.readByte();
                break;
            case 2:
                amount = reader.readShort();
                delay = (reader.readShort() & 0xffff) / 100;
                chance = reader.readByte();
                break;
            case 3:
                delay = (reader.readShort() & 0xffff) / 100;
                chance = reader.readByte();
                break;
            case 4:
                delay = (reader.readShort() & 0xffff) / 100;
                amount = reader.readShort();
                chance = reader.readByte();
                break;
            case 5:
                amount = reader.readByte();
                chance = reader.readByte();
                break;
            // The push lasts a fixed 3 frames rather than a stored duration.
            case 6:
                delay = 3;
                amount = reader.readShort();
                direction = reader.readShort();
                chance = reader.readByte();
                break;
        }
    }

    public void readFromStream(DataInputStream in) throws IOException {
        type = in.readByte();
        switch (type) {
            case 0: active = false; break;
            case 1:
                amount = in.readShort() & 0xffff;
                delay = (in.readShort() & 0xffff) / 100;
                chance = in.readByte();
                break;
            case 2:
                amount = in.readShort();
                delay = (in.readShort() & 0xffff) / 100;
                chance = in.readByte();
                break;
            case 3:
                delay = (in.readShort() & 0xffff) / 100;
                chance = in.readByte();
                break;
            case 4:
                delay = (in.readShort() & 0xffff) / 100;
                amount = in.readShort();
                chance = in.readByte();
                break;
            case 5:
                amount = in.readByte();
                chance = in.readByte();
                break;
            case 6:
                delay = 3;
                amount = in.readShort();
                direction = in.readShort();
                chance = in.readByte();
                break;
        }
    }

    public void draw(Graphics g, BaseSprite target) {
        // The panel sprites are shared, so each call overwrites their position before drawing.
        if (active && type != 0) {
            Animation2 anim = null;
            switch (type) {
                case 1:
                    anim = Game.screen.panelSprites[0];
                    anim.posX = target.posX;
                    anim.posY = target.posY;
                    break;
                case 3:
                    anim = Game.screen.panelSprites[1];
                    anim.posX = target.posX;
                    anim.posY = target.posY;
                    Rect r = new Rect();
                    target.getBounds(r);
                    if (!r.isEmpty()) {
                        // Lifts the stun sprite by the target's bounds height so it sits above the
                        // target.
                        anim.posY -= r.height();
                    }
                    break;
            }
            if (anim != null) {
                anim.drawIfVisible(g, Game.screen.viewX, Game.screen.viewY);
            }
        }
    }

    // Rolls whether the effect is applied; type 5 always applies. Returns null when the roll fails.
    public StatusEffect rollCopy() {
        StatusEffect copy;
        // chance plus bonusChance is compared with a random value from 0 to 100. Only type, delay,
        // chance, amount and direction are carried over, and startTick restarts timing at the
        // moment of application.
        if ((chance + bonusChance >= Game.random(0, 100)) || type == 5) {
            copy = new StatusEffect();
            copy.type = type;
            copy.delay = delay;
            copy.chance = chance;
            copy.amount = amount;
            copy.direction = direction;
            copy.startTick = GameCanvas.frameCount;
        } else {
            copy = null;
        }
        return copy;
    }

    public void apply(BaseSprite target) {
        if (!active) return;
        // Expiry is checked before acting: with startTick 100 and delay 15, frame 114 still
        // applies the effect, and frame 115 releases it. Types 0 and 5 do nothing here.
        if (delay != 0 && GameCanvas.frameCount - startTick >= delay) {
            release(target);
            active = false;
            return;
        }
        switch (type) {
            case 1: burnTarget(target); break;
            case 2:
                if (target.state != 3) {
                    target.state = 3;
                    target.refresh();
                }
                break;
            case 3: target.stunned = true; break;
            case 4: freezeTarget(target); break;
            case 6: pushHero(); break;
        }
    }

    public void drainCurrentHp(BaseSprite target) {
        if (!active) return;
        switch (type) {
            case 5:
                // Drains amount percent of maximum hp, truncated: maxHp 200 and amount 5 remove
                // 10. Neither expiry nor death is checked here.
                int drain = target.maxHp * amount / 100;
                target.hp -= drain;
                break;
        }
    }
}
