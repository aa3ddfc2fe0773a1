/*
 * Runs the player-controlled hero: per-frame control, hit handling, inventory and equipment,
 * skills, stats and saving. Each frame, updateAi first does regeneration and automatic potion,
 * shield and spirit use, then auras, key handling, animation or forced steps, movement and map
 * scripts, while restartCycle ends or chains animation states. recalcStats rebuilds the stats
 * after applySkillBonuses turns skill points into bonus fields through per-skill bit masks.
 * loadRole must fill the action and animation arrays before readState restores a save that
 * writeState wrote in the same order. Much shared state sits on Game.screen, Game.map and the
 * GameState held in world.
 */
package com.game.ui;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * State numbers used throughout: 0 for attack actions, 1 for key-driven walking, 2 at rest, 4 and
 * 5 after a hit, 6 from startJump, and flyState 9 while moving to targetTile; each one indexes
 * stateAnimations through selectAnimation.
 */
public class Hero extends BaseSprite {
    /**
     * Indexed by skill number, 17 entries; skillPoints, skillMaxLevels, skillBonusMasks and
     * skillRequireData use the same index and length, and getSkillHint names a required skill from
     * here.
     */
    public static final String[] SKILL_NAMES = {"\u5251\u6280", "\u6c14\u529b", "\u795e\u529b", "\u9632\u62a4",
            "\u5fa1\u5251\u98de\u5929", "\u63a0\u593a", "\u51b0\u5c01\u5492", "\u706b\u4e91\u7bad",
            "\u5929\u7075\u8bc0", "\u6b65\u6cd5", "\u5185\u52b2", "\u5929\u706b", "\u5bd2\u51b0",
            "\u6cd5\u5b9d\u589e\u6548", "\u5929\u96f7\u7834", "\u78a7\u6c34\u5492", "\u7834\u9b54\u624b"};
    /**
     * One text per skill level, grouped by skill in the same order as skillValues: skill i starts
     * at the sum of skillMaxLevels before i, so there are 56 entries for the 17 skills.
     * getSkillDescription picks from it.
     */
    public static final String[] SKILL_DESCRIPTIONS = {"\u63d0\u9ad8\u8fde\u7eed\u62802%\u7684\u653b\u51fb\u529b",
            "\u63d0\u9ad8\u8fde\u7eed\u62804%\u7684\u653b\u51fb\u529b",
            "\u63d0\u9ad8\u8fde\u7eed\u62806%\u7684\u653b\u51fb\u529b",
            "\u63d0\u9ad8\u8fde\u7eed\u62808%\u7684\u653b\u51fb\u529b",
            "\u63d0\u9ad8\u8fde\u7eed\u628010%\u7684\u653b\u51fb\u529b",
            "\u63d0\u9ad81%\u66b4\u51fb\u51e0\u7387\uff0c1%\u95ea\u907f\u51e0\u7387\u3002",
            "\u63d0\u9ad82%\u66b4\u51fb\u51e0\u7387\uff0c2%\u95ea\u907f\u51e0\u7387\u3002",
            "\u63d0\u9ad83%\u66b4\u51fb\u51e0\u7387\uff0c3%\u95ea\u907f\u51e0\u7387\u3002",
            "\u63d0\u9ad84%\u66b4\u51fb\u51e0\u7387\uff0c4%\u95ea\u907f\u51e0\u7387\u3002",
            "\u63d0\u9ad85%\u66b4\u51fb\u51e0\u7387\uff0c5%\u95ea\u907f\u51e0\u7387\u3002",
            "\u63d0\u9ad8\u83b7\u5f97\u7684\u795e\u529b\u7684\u6570\u503c1\u70b9\u3002",
            "\u63d0\u9ad8\u83b7\u5f97\u7684\u795e\u529b\u7684\u6570\u503c2\u70b9\u3002",
            "\u63d0\u9ad8\u83b7\u5f97\u7684\u795e\u529b\u7684\u6570\u503c3\u70b9\u3002",
            "\u63d0\u9ad8\u83b7\u5f97\u7684\u795e\u529b\u7684\u6570\u503c4\u70b9\u3002",
            "\u63d0\u9ad8\u83b7\u5f97\u7684\u795e\u529b\u7684\u6570\u503c5\u70b9\u3002",
            "\u63d0\u9ad8\u4ece\u88c5\u5907\u83b7\u5f97\u7684\u9632\u5fa1\u503c1%\u3002",
            "\u63d0\u9ad8\u4ece\u88c5\u5907\u83b7\u5f97\u7684\u9632\u5fa1\u503c2%\u3002",
            "\u63d0\u9ad8\u4ece\u88c5\u5907\u83b7\u5f97\u7684\u9632\u5fa1\u503c3%\u3002",
            "\u63d0\u9ad8\u4ece\u88c5\u5907\u83b7\u5f97\u7684\u9632\u5fa1\u503c4%\u3002",
            "\u63d0\u9ad8\u4ece\u88c5\u5907\u83b7\u5f97\u7684\u9632\u5fa1\u503c5%\u3002",
            "\u5fa1\u5251\u4e4b\u672f\uff0c\u53ef\u811a\u8e0f\u98de\u5251\u5728\u7a7a\u4e2d\u98de\u884c\u3002",
            "\u4f7f\u7528\u7ec8\u7ed3\u6280\u6740\u6b7b\u602a\u7269\u540e\u83b7\u5f97\u91d1\u94b1\u589e\u52a030%\u3002",
            "\u4f7f\u7528\u7ec8\u7ed3\u6280\u6740\u6b7b\u602a\u7269\u540e\u83b7\u5f97\u91d1\u94b1\u589e\u52a060%\u3002",
            "\u4f7f\u7528\u7ec8\u7ed3\u6280\u6740\u6b7b\u602a\u7269\u540e\u83b7\u5f97\u91d1\u94b1\u589e\u52a0100%\u3002",
            "\u51b0\u67f1\u4ece\u5929\u800c\u964d\uff0c\u653b\u51fb\u654c\u4eba\u3002",
            "\u706b\u7bad\u5728\u654c\u4eba\u8eab\u4e0a\u653b\u51fb\u3002",
            "\u98de\u5251\u4ece\u5929\u800c\u964d\uff0c\u653b\u51fb\u654c\u4eba\u3002",
            "\u589e\u52a01\u70b9\u79fb\u52a8\u901f\u5ea6\uff0c\u9700\u914d\u5408\u7384\u6b66\u955c\u4f7f\u7528\u3002",
            "\u589e\u52a02\u70b9\u79fb\u52a8\u901f\u5ea6\uff0c\u9700\u914d\u5408\u7384\u6b66\u955c\u4f7f\u7528\u3002",
            "\u589e\u52a0\u654c\u4eba1%\u7684\u7729\u6655\u51e0\u7387\uff0c\u9700\u914d\u5408\u5929\u7075\u76d8\u4f7f\u7528\u3002",
            "\u589e\u52a0\u654c\u4eba2%\u7684\u7729\u6655\u51e0\u7387\uff0c\u9700\u914d\u5408\u5929\u7075\u76d8\u4f7f\u7528\u3002",
            "\u589e\u52a0\u654c\u4eba3%\u7684\u7729\u6655\u51e0\u7387\uff0c\u9700\u914d\u5408\u5929\u7075\u76d8\u4f7f\u7528\u3002",
            "\u589e\u52a0\u654c\u4eba4%\u7684\u7729\u6655\u51e0\u7387\uff0c\u9700\u914d\u5408\u5929\u7075\u76d8\u4f7f\u7528\u3002",
            "\u589e\u52a0\u654c\u4eba5%\u7684\u7729\u6655\u51e0\u7387\uff0c\u9700\u914d\u5408\u5929\u7075\u76d8\u4f7f\u7528\u3002",
            "\u589e\u52a0\u654c\u4eba1%\u7684\u71c3\u70e7\u51e0\u7387\uff0c\u9700\u914d\u5408\u5929\u706b\u4ee4\u4f7f\u7528\u3002",
            "\u589e\u52a0\u654c\u4eba2%\u7684\u71c3\u70e7\u51e0\u7387\uff0c\u9700\u914d\u5408\u5929\u706b\u4ee4\u4f7f\u7528\u3002",
            "\u589e\u52a0\u654c\u4eba3%\u7684\u71c3\u70e7\u51e0\u7387\uff0c\u9700\u914d\u5408\u5929\u706b\u4ee4\u4f7f\u7528\u3002",
            "\u589e\u52a0\u654c\u4eba4%\u7684\u71c3\u70e7\u51e0\u7387\uff0c\u9700\u914d\u5408\u5929\u706b\u4ee4\u4f7f\u7528\u3002",
            "\u589e\u52a0\u654c\u4eba5%\u7684\u71c3\u70e7\u51e0\u7387\uff0c\u9700\u914d\u5408\u5929\u706b\u4ee4\u4f7f\u7528\u3002",
            "\u589e\u52a0\u654c\u4eba1%\u7684\u51b0\u51bb\u51e0\u7387\uff0c\u9700\u914d\u5408\u5bd2\u51b0\u53e4\u7389\u4f7f\u7528\u3002",
            "\u589e\u52a0\u654c\u4eba2%\u7684\u51b0\u51bb\u51e0\u7387\uff0c\u9700\u914d\u5408\u5bd2\u51b0\u53e4\u7389\u4f7f\u7528\u3002",
            "\u589e\u52a0\u654c\u4eba3%\u7684\u51b0\u51bb\u51e0\u7387\uff0c\u9700\u914d\u5408\u5bd2\u51b0\u53e4\u7389\u4f7f\u7528\u3002",
            "\u589e\u52a0\u654c\u4eba4%\u7684\u51b0\u51bb\u51e0\u7387\uff0c\u9700\u914d\u5408\u5bd2\u51b0\u53e4\u7389\u4f7f\u7528\u3002",
            "\u589e\u52a0\u654c\u4eba5%\u7684\u51b0\u51bb\u51e0\u7387\uff0c\u9700\u914d\u5408\u5bd2\u51b0\u53e4\u7389\u4f7f\u7528\u3002",
            "\u63d0\u9ad8\u6bcf\u6b21\u8865\u6c14\u77f3\u589e\u52a0\u7684\u7075\u6c1410\u70b9\u3002",
            "\u63d0\u9ad8\u6bcf\u6b21\u8865\u6c14\u77f3\u589e\u52a0\u7684\u7075\u6c1420\u70b9\u3002",
            "\u63d0\u9ad8\u6bcf\u6b21\u8865\u6c14\u77f3\u589e\u52a0\u7684\u7075\u6c1430\u70b9\u3002",
            "\u63d0\u9ad8\u5929\u96f7\u7834\u653b\u51fb\u529b10%\u3002",
            "\u63d0\u9ad8\u5929\u96f7\u7834\u653b\u51fb\u529b20%\u3002",
            "\u63d0\u9ad8\u5929\u96f7\u7834\u653b\u51fb\u529b30%\u3002",
            "\u63d0\u9ad8\u78a7\u6c34\u5492\u653b\u51fb\u529b10%\u3002",
            "\u63d0\u9ad8\u78a7\u6c34\u5492\u653b\u51fb\u529b20%\u3002",
            "\u63d0\u9ad8\u78a7\u6c34\u5492\u653b\u51fb\u529b30%\u3002",
            "\u63d0\u9ad8\u7834\u9b54\u624b\u653b\u51fb\u529b10%\u3002",
            "\u63d0\u9ad8\u7834\u9b54\u624b\u653b\u51fb\u529b20%\u3002",
            "\u63d0\u9ad8\u7834\u9b54\u624b\u653b\u51fb\u529b30%\u3002"};
    /**
     * Must be set before drawEffects runs; it is read once there and then cleared to null.
     */
    short[] effectIds;
    /**
     * baseHpBonus, baseMpBonus, baseAttackBonus, baseDefenseBonus, baseCritBonus and
     * baseDodgeBonus are added to the matching growth values in recalcStats; all seven base fields
     * are saved and restored.
     */
    int baseHpBonus;
    int baseMpBonus;
    int baseAttackBonus;
    int baseDefenseBonus;
    int baseCritBonus;
    int baseHitBonus;
    int baseDodgeBonus;
    public int speedStat;
    public short[] missionIds;
    /**
     * Added to hp and mp every 16 frames in updateAi, capped by addHp and addMp.
     */
    int hpRegen, mpRegen;
    /**
     * Set on a fire-key press and turned into attackPending on its release, unless an interaction
     * opened in between.
     */
    boolean firePressed;
    boolean attackPending;
    /**
     * Invincibility window measured in GameCanvas.frameCount frames, started by startInvincible
     * and ended by updateInvincible; while set, hits, negative addMp and the shield's durability
     * drain are skipped.
     */
    boolean invincible;
    int invincibleStart;
    int invincibleDuration;
    boolean moved;
    /**
     * Map position at which drawEffects places its effects.
     */
    int mapX, mapY;
    /**
     * Zeroed by resetBonuses and set only by skill bits 13 to 15, and only when the matching
     * slot-3 item is equipped.
     */
    int comboCount;
    /**
     * Gains one per levelUp and is saved with the hero.
     */
    int freeSkillPoints;
    /**
     * Frames spent in state 1, counted in updateAi and zeroed by setAction on entering a walk.
     */
    int walkTicks;
    /**
     * Per-frame speeds for state 6. stepsLeft and stepCount are the remaining and total steps, and
     * stepBonus is the percent moveStep adds to the current step. startJump builds all of these
     * and updateForcedStep advances them.
     */
    int[] stepSpeeds;
    byte stepsLeft, stepCount;
    int stepBonus;
    int defense;
    int mp, maxMp;
    int power;
    int critRate;
    int dodgeRate;
    int exp;
    /**
     * Percent cut from incoming damage after defense. autoRestoreInner holds it at 30 while the
     * shield artifact has mp and durability, and drops it to 0 when either runs out.
     */
    int damageReduction;
    /**
     * Indexed by state. readStateAnimations sizes it from the role file, and index 1 carries a
     * value that writeState saves.
     */
    Animation[] stateAnimations;
    public Animation extraAnimation;
    /**
     * Loaded by readActions. frontActions[0] runs for a capture and backActions[0] for a full-rage
     * attack, and each entry's enabled flag is saved.
     */
    GameEvent[] frontActions, backActions;
    /**
     * Shows both aura layers in drawIfVisible; autoRestoreInner ties it to the shield's damage
     * reduction.
     */
    boolean auraActive;
    /**
     * hp before the latest hit or recalculation; autoRestoreLife raises it to the healed value.
     */
    int lastHp;
    /**
     * Skill-derived percentages and values, zeroed by resetBonuses and refilled by
     * applySkillBonuses each time recalcStats runs.
     */
    public int comboAttackPercent;
    public int critBonusPercent;
    public int dodgeBonusPercent;
    public int rageBonus;
    public int defenseFromAttackPercent;
    public int lootBonusPercent;
    public int moveBonus;
    private Animation2 petSprite;
    private int hpBonusPercent;
    private int defenseBonusPercent;
    private int extraAttackPercent;
    /**
     * Set when a potion is used and cleared by drawIfVisible once the burst animation finishes.
     */
    private boolean showPotionBurst;
    /**
     * Attack action in progress; it is undone when a hit interrupts it or when the attack ends.
     */
    public GameEvent currentAction;
    public int attackBonusPercent;
    /**
     * auraCritBonus and auraDodgeBonus are added to crit and dodge in recalcStats;
     * clearAuraBonuses zeroes them.
     */
    int auraCritBonus, auraDodgeBonus, auraExtraBonus;
    boolean inputLocked;
    public StatusEffect activeEffect, chargeEffect;
    public int expBonusPercent, extraPoints;
    /**
     * Auto-use slots chosen by refreshPotions: hp from id 17 then 19, mp from 18 then 20, spirit
     * from 127. Each is null when none is held.
     */
    Item hpPotion, mpPotion, spiritPotion;
    /**
     * True during a jump or flight. updateMovement then uses moveStep and actorLayer.reschedule
     * and skips the canEnter check.
     */
    boolean forcedMove;
    /**
     * updateMovement sets these from the map's facing checks; onTrigger starts a jump and
     * onSpecialTile starts a flight in the next handleInput.
     */
    boolean onTrigger;
    boolean onSpecialTile;
    // tile x in the high 16 bits, tile y in the low 16 bits
    int targetTile;
    /**
     * Set whenever autoRestoreLife uses a potion; nothing here clears it.
     */
    public boolean lifePotionUsed;
    public int artifactBonus;
    final String flySkillName;
    /**
     * Item template ids. 118, 119 and 121 give treasure auras and capture rules. 120 is the shield
     * artifact that drains durability and grants damage reduction.
     */
    final int firstArtifactId, secondArtifactId, shieldArtifactId, thirdArtifactId;
    private int level;
    int levelExp;
    int growthHp, growthMp, growthAttack, growthDefense, growthCrit, growthSpeed, growthDodge;
    /**
     * Capacity passed to the inventory list.
     */
    final int bagCapacity;
    /**
     * Four slots. Slot 2 holds the treasure or shield artifact. Slot 3 holds the item that drives
     * artifact auras, skill bits 13 to 15 and automatic spirit use.
     */
    Item[] equipment;
    /**
     * Rage ceiling; a full bar is needed to release the attack on key 9.
     */
    final int maxRage;
    /**
     * Index into the aura file lists in refreshAuras, or -1 for no aura.
     */
    public int hpAuraIndex, mpAuraIndex;
    /**
     * flyState is the state used while moving to targetTile, so stateAnimations needs an entry at
     * that index.
     */
    final int reserveState, flyState;
    private int savedIndex;
    /**
     * addCurrency changes money and iron; money also pays for skill levels.
     */
    int money, iron, extraCount;
    // items 80 and 81 picked up from monster drops
    int item80Drops, item81Drops;
    // set by item effect 25 while the item is worn
    int specialBonus;
    GameState world;
    /**
     * Kept between 0 and maxRage. addRage caps it, and key 9 spends all of it.
     */
    int rage;
    /**
     * One entry per skill. The high byte is a requirement type and the low byte its operand;
     * canUseSkill, getSkillHint and getRequiredSkill read it.
     */
    private short[] skillRequireData;
    /**
     * Number of mask bits that applySkillBonuses inspects.
     */
    final int bonusBitCount;
    private int[] skillBonusMasks;
    /**
     * skillPoints holds the learned level of each skill, where 0 means unlearned; skillMaxLevels
     * holds each skill's cap.
     */
    public int[] skillPoints, skillMaxLevels;
    /**
     * Flattened per-level values, 56 entries, read through skillValue.
     */
    private int[] skillValues;
    Assets assets;
    Registry registry;
    IndexedList inventory;
    Animation2 auraBack, auraFront;
    javax.microedition.lcdui.Image shadowImage;

    /**
     * Sets defaults, which resetAll later replaces with different growth values, then loads the
     * aura animations and the shadow image.
     */
    public Hero() {
        flySkillName = "\u5fa1\u5251\u98de\u5929";
        firstArtifactId = 118;
        secondArtifactId = 119;
        shieldArtifactId = 120;
        thirdArtifactId = 121;
        level = 1;
        levelExp = 150;
        growthHp = 400;
        growthMp = 200;
        growthAttack = 300;
        growthDefense = 5;
        growthCrit = 10;
        growthSpeed = 20;
        growthDodge = 10;
        bagCapacity = 60;
        equipment = new Item[4];
        maxRage = 100;
        hpAuraIndex = -1;
        mpAuraIndex = -1;
        reserveState = 8;
        flyState = 9;
        savedIndex = -1;
        money = 0;
        iron = 0;
        extraCount = 0;
        world = null;
        rage = 0;
        skillRequireData = new short[]{0, 256, 259, 257, 0, 0, 631, 630, 633, 0, 264, 263,
                262, 0, 634, 635, 636};
        bonusBitCount = 16;
        skillBonusMasks = new int[]{1, 6, 8, 16, 32, 64, 128, 128, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768};
        // All zero at start, so every skill begins unlearned.
        skillPoints = new int[SKILL_NAMES.length];
        skillMaxLevels = new int[]{5, 5, 5, 5, 1, 3, 1, 1, 1, 2, 5, 5, 5, 3, 3, 3, 3};
        skillValues = new int[]{2, 4, 6, 8, 10, 1, 2, 3, 4, 5, 1, 2, 3, 4, 5, 1, 2, 3, 4, 5, 1, 30, 60, 100, 1, 1, 1, 1, 2, 1, 2, 3, 4, 5, 1, 2, 3, 4, 5, 1, 2, 3, 4, 5, 10, 20, 30, 10, 15, 20, 10, 15, 20, 10, 15, 20};
        assets = Assets.getInstance();
        world = GameState.getInstance();
        registry = Registry.getInstance();
        inventory = new IndexedList(bagCapacity);
        auraBack = new Animation2();
        // Both aura layers share registry entry 65 and differ only in the sequence chosen before
        // reset.
        registry.load((short) 65, auraBack);
        auraBack.sequence = 1;
        auraBack.reset();
        auraFront = new Animation2();
        registry.load((short) 65, auraFront);
        auraFront.sequence = 0;
        auraFront.reset();
        // The image is released from Assets right after loading. The field keeps the reference and
        // is then replaced by the result of DrawUtil.tint.
        shadowImage = assets.loadImage((short) 252);
        assets.release((short) 252);
        shadowImage = DrawUtil.tint(shadowImage, 0);
    }

    /**
     * Refills rage to maxRage with one spirit potion whenever rage is below full and slot 3 is
     * filled. updateAi calls it every frame, so any rage spent is restored at once while potions
     * last.
     */
    private void autoRestoreSpirit() {
        if (rage == maxRage) return;
        if (spiritPotion != null && equipment[3] != null) {
            fillRage();
            spiritPotion.amount--;
            StringBuffer buffer = new StringBuffer();
            buffer.append("\u81ea\u52a8\u4f7f\u7528").append(spiritPotion.template.name).append("\u6062\u590d\u795e\u529b");
            Game.screen.addChatLine(buffer.toString().toCharArray());
            // The empty stack is dropped here, and spiritPotion stays null until the next
            // refreshPotions.
            if (spiritPotion.amount == 0) {
                inventory.remove(spiritPotion.getTemplateId());
                spiritPotion = null;
            }
        }
    }

    /**
     * Drains one durability from the shield artifact in slot 2 on every eighth frame, unless a
     * script is running, the hero is invincible or Item.keepDurability is set. At 400 durability
     * the drain lasts 3200 frames. chargeEffect is cleared on each of these frames, even when
     * durability is already 0.
     */
    private void autoUseShield() {
        if ((GameCanvas.frameCount & 7) != 0) return;
        if (Game.script != null && !Game.script.isFinished()) return;
        Item item = equipment[2];
        if (item == null || item.getTemplateId() != shieldArtifactId || invincible || Item.keepDurability)
            return;
        chargeEffect = null;
        if (item.durability > 0) {
            item.durability--;
            Game.screen.updateHealthBar();
        }
    }

    /**
     * Does two jobs. Below half of maxMp it drinks an mp potion and recurses until mp reaches half
     * or the potions run out. Otherwise it keeps the shield reduction in step with mp and the
     * slot-2 item. With maxMp 300 the threshold is 150.
     */
    private void autoRestoreInner() {
        if (mp < (maxMp >> 1) && mpPotion != null && mpPotion.amount > 0) {
            mpPotion.use();
            mpPotion.amount--;
            StringBuffer buffer = new StringBuffer();
            buffer.append("\u81ea\u52a8\u4f7f\u7528").append(mpPotion.template.name).append("\u6062\u590d\u5185\u529b");
            Game.screen.addChatLine(buffer.toString().toCharArray());
            if (mpPotion.amount == 0) {
                inventory.remove(mpPotion.getTemplateId());
                mpPotion = null;
                refreshPotions();
            }
            // The recursion keeps drinking; refreshPotions switches to id 20 after id 18 runs out.
            showPotionBurst = true;
            autoRestoreInner();
            Game.screen.updateMenus();
            MissionManager.getInstance().tick();
        } else {
            Item item = equipment[2];
            // The prompts show only while damageReduction is still nonzero, and the reduction is
            // set to 0 right after. Each prompt therefore appears once per drop, not every frame.
            if (item != null && Game.hero.damageReduction >= 0) {
                if (mp <= 0 || item.durability <= 0) {
                    if (Game.hero.damageReduction != 0 && item.durability <= 0) {
                        Game.screen.messageBox.counter = 114;
                        Game.screen.messageBox.showConfirm("\u6cd5\u5b9d\u7075\u6c14\u4e0d\u8db3,\u662f\u5426\u8d2d\u4e70\u65e0\u9650\u7075\u6c14\uff1f".toCharArray());
                    } else if (Game.hero.damageReduction != 0 && mp <= 0) {
                        Game.screen.messageBox.showMessage("\u771f\u6c14\u4e0d\u8db3\u4e86\u3002");
                    }
                    Game.hero.damageReduction = 0;
                    auraActive = false;
                }
            }
            // Re-armed on each call while the slot-2 item is the shield artifact, mp is above 0
            // and durability remains.
            if (mp > 0 && item != null && item.getTemplateId() == shieldArtifactId && item.durability > 0) {
                Game.hero.damageReduction = 30;
                auraActive = true;
            }
        }
    }

    /**
     * Lets the active status effect act on the hero once per frame.
     */
    private void updateEffect() {
        if (activeEffect != null) {
            activeEffect.apply(this);
        }
    }

    /**
     * Moves one step per frame along direction at moveSpeed. A forced move scales the step by
     * stepBonus percent and goes straight to the actor layer. A normal walk must pass
     * world.canEnter and then moves through the map. Afterwards the facing checks set onTrigger
     * and onSpecialTile for handleInput, and the camera recenters.
     */
    private void updateMovement() {
        // A mounted hero still runs this at speed 0, so the facing checks below stay current.
        if (moveSpeed == 0 && !isMounted()) return;
        if (forcedMove) {
            moveStep(direction, moveSpeed, stepBonus);
        } else {
            computeStep(this, direction, moveSpeed);
        }
        if (!forcedMove) {
            // An NPC, monster or box on the tile ahead stops a normal walk: the hero stays and
            // faces it. Forced moves skip this check.
            if (!world.canEnter(this, targetX, targetY)) {
                return;
            }
            Game.map.moveEntity(this, direction, posX, posY, targetX, targetY, false, false);
        } else {
            Game.actorLayer.reschedule(this, targetX, targetY);
        }
        onTrigger = Game.map.isFacingTrigger() && !isMounted();
        onSpecialTile = Game.map.isFacingSpecialTile();
        int teachState = Game.getVar("\u6280\u80fd\u6559\u5b66");
        // Without the game variable keyed by flySkillName, a special tile stops the hero: he goes
        // to state 2 with keys cleared and string 183 is shown. The tutorial is flagged if the
        // variable read into teachState is below 1.
        if (onSpecialTile && Game.getVar(flySkillName) == 0) {
            onSpecialTile = false;
            Controller display = Game.screen.keys;
            display.clearKeys();
            display.release();
            state = 2;
            refresh();
            Game.screen.messageBox.showPlainMessage(StringTable.getInstance().get((short) 183));
            if (teachState < 1) {
                Game.screen.tutorialPending = true;
            }
        }
        Game.screen.centerCamera();
    }

    /**
     * Ends an attack: undoes the running action, rewinds actionStep, sends scene action 0 and
     * returns to state 2.
     */
    private void endBattle() {
        if (currentAction != null) {
            currentAction.undo();
            currentAction = null;
        }
        actionStep = 0;
        Game.screen.handleSceneAction(0);
        state = 2;
        refresh();
    }

    /**
     * Turns an attack toward nearby monsters. Each fixed, present, living monster counts toward
     * one side. Index 2 is for dx from -48 to 0 and index 3 for dx from 0 to 48, when dy is within
     * 16. Otherwise index 0 is for dy from -48 to 0 and index 1 for dy from 0 to 48, when dx is
     * within 16. A monster at dx -30, dy 10 counts for index 2. It reads world.monsters up to
     * world.monsterList.size(), so both must stay in step.
     */
    private void chooseDirection() {
        int i = 0;
        byte[] counts = new byte[4];
        int size = world.monsterList.size();
        int found = 0;
        for (int k = 0; k < size; k++) {
            Monster monster = world.monsters[k];
            if (!monster.fixed || !monster.present || monster.dead) continue;
            int dx = monster.posX - posX;
            int dy = monster.posY - posY;
            int nearX = Math.abs(dx) <= 16 ? 1 : 0;
            int nearY = Math.abs(dy) <= 16 ? 1 : 0;
            if (dx <= 0 && dx >= -48 && nearY != 0) {
                counts[2]++;
                found = 1;
            } else if (dx >= 0 && dx <= 48 && nearY != 0) {
                counts[3]++;
                found = 1;
            } else if (dy <= 0 && dy >= -48 && nearX != 0) {
                counts[0]++;
                found = 1;
            } else if (dy >= 0 && dy <= 48 && nearX != 0) {
                counts[1]++;
                found = 1;
            }
        }
        // The current facing is kept if any monster counts toward it. Otherwise the side with the
        // most monsters wins, and ties go to the lower index because the test is strictly greater.
        if (counts[direction] == 0 && found != 0) {
            int best = -1;
            byte bestCount = 0;
            for (; i < counts.length; i++) {
                if (counts[i] > bestCount) {
                    bestCount = counts[i];
                    best = i;
                }
            }
            if (best != direction) {
                direction = best;
                applyDirection();
            }
        }
    }

    /**
     * Called every frame of state 6; it sets stepBonus for this step and counts stepsLeft down by
     * one.
     */
    private void updateForcedStep() {
        int[] back = {-5, -10, -20};
        int[] front = {5, 10, 20};
        // half counts the steps at each end that get a bonus: stepCount 7 gives 3, then 2 after
        // the odd adjustment; 8 gives 4, capped to 3. stepsLeft counts down, so with half 3
        // indices 8, 7, 6 get -5, -10, -20 and indices 2, 1, 0 get 20, 10, 5. Bonuses apply only
        // when facing 2 or 3.
        int half = stepCount >> 1;
        if ((stepCount & 1) == 1) half--;
        if (half >= 3) half = 3;
        int dist = stepCount - stepsLeft;
        stepBonus = 0;
        int facing = Game.hero.direction;
        if (facing == 2 || facing == 3) {
            if (dist < half) {
                stepBonus = back[dist];
            } else if (stepsLeft < half && stepsLeft >= 0) {
                stepBonus = front[stepsLeft];
            }
        }
        // While three or more steps remain, frame 3 rewinds to 1 so the middle frames loop. With
        // two steps left it plays frame 2, and with one left it stays on frame 3.
        if (frame == 3) {
            if (stepsLeft >= 3) {
                frame = 1;
            } else if (stepsLeft == 2) {
                frame = 2;
            } else if (stepsLeft == 1) {
                frame = 3;
            }
        }
        stepsLeft--;
    }

    /**
     * Starts a jump over the distance that countStepsToTile returns. state 6 is set before
     * selectAnimation so that stateAnimations[6] is chosen, and forcedMove lets updateMovement
     * skip the canEnter check. restartCycle ends the state when the animation finishes.
     */
    private void startJump() {
        int roll = Game.map.countStepsToTile();
        state = 6;
        selectAnimation();
        setAutoPlay(true);
        resetFrame();
        animation.getValue(direction);
        animation.apply(this);
        // roll splits into whole tens and a remainder: 47 gives stepsLeft 4 and speeds 10, 10, 10,
        // 10, 7. stepSpeeds is the per-frame speed table, so frameCount must be at least
        // 5.
        stepsLeft = (byte) (roll / 10);
        stepCount = stepsLeft;
        stepSpeeds = new int[frameCount];
        stepSpeeds[0] = 10;
        stepSpeeds[1] = 10;
        stepSpeeds[2] = 10;
        stepSpeeds[3] = 10;
        stepSpeeds[4] = roll % 10;
        moveSpeed = stepSpeeds[0];
        forcedMove = true;
    }

    /**
     * Reads the keys in a fixed priority: capture on key 3, the rage attack on key 9, a pending
     * fire attack, then jump and flight triggers, then the direction keys, and finally a return to
     * standing. Each branch that acts returns, so one frame handles only one of them. States 6 and
     * flyState ignore input until restartCycle ends them.
     */
    private void handleInput() {
        if (state == 6 || state == flyState) return;
        Controller display = Game.screen.keys;
        // Capture needs a treasure in slot 2, costs 30 mp and needs 15 durability on it unless
        // Item.keepDurability is set. It grants 30 frames of invincibility.
        if (!Game.screen.inputLocked && world.captureReady && display.isKeyPressed(3)
                && (state == 0 || state == 4 || state == 1 || state == 2) && equipment[2] != null) {
            if (!Item.keepDurability && equipment[2].durability < 15) {
                Game.screen.messageBox.counter = 114;
                Game.screen.messageBox.showConfirm("\u6cd5\u5b9d\u7075\u6c14\u4e0d\u8db3,\u662f\u5426\u8d2d\u4e70\u65e0\u9650\u7075\u6c14\uff1f".toCharArray());
            } else if (mp < 30) {
                Game.screen.messageBox.showMessage("\u5185\u529b\u4e0d\u8db3");
            } else {
                mp -= 30;
                if (mp < 0) mp = 0;
                world.captureReady = false;
                Game.screen.skillActive = true;
                currentAction = frontActions[0];
                state = 0;
                currentAction.apply();
                animation = currentAction.animation;
                setAutoPlay(true);
                // the skill's own sequence plays from its first frame, as startJump does
                resetFrame();
                animation.apply(this);
                display.clearKeys();
                display.release();
                startInvincible(30);
                // the treasure's aura plays over a still scene; its end lifts it (WalkSprite)
                if (Game.screen.treasureAura != null) {
                    Game.screen.sceneFrozen = true;
                    launchAura(Game.screen.treasureAura);
                }
            }
            return;
        }
        // Key 9 with rage below full only shows a message, and not while a boss is pending; the
        // release branch below does not check bossPending.
        if (!Game.screen.inputLocked && !Game.screen.skillActive && display.isKeyPressed(9)
                && !Game.screen.bossPending && mpAuraIndex >= 0 && rage != maxRage
                && (state == 0 || state == 4 || state == 1 || state == 2)) {
            Game.screen.messageBox.showMessage("\u795e\u529b\u4e0d\u8db3\u4e86\u3002");
        }
        if (!Game.screen.inputLocked && !Game.screen.skillActive && display.isKeyPressed(9)
                && mpAuraIndex >= 0 && rage == maxRage
                && (state == 0 || state == 4 || state == 1 || state == 2)) {
            // While the artifact aura still plays, the press is dropped without spending rage.
            if (Game.screen.artifactAuraPlaying) return;
            rage = 0;
            Game.screen.rageIconBlinking = false;
            startAttackAction();
            display.clearKeys();
            display.release();
            return;
        }
        // A fire release outside state 0 starts the attack and aims it with chooseDirection. In
        // state 0 the flag stays set, and restartCycle uses it to chain the next action step.
        if (attackPending && state != 0 && !Game.screen.inputLocked) {
            state = 0;
            refresh();
            chooseDirection();
            attackPending = false;
            return;
        }
        // Attack state 0 and hit state 4 ignore movement keys.
        if (state == 0 || state == 4) return;
        if (state != 6 && onTrigger) {
            startJump();
            return;
        }
        // Flight heads for targetTile. restartCycle ends it once posX and posY, shifted right by
        // 4, match that tile, so tiles are 16 pixels.
        if (state != flyState && onSpecialTile) {
            targetTile = Game.map.findNextFreeTile();
            state = flyState;
            selectAnimation();
            setAutoPlay(true);
            resetFrame();
            animation.getValue(direction);
            animation.apply(this);
            forcedMove = true;
            return;
        }
        // Each direction has two key codes: 11 or 2 gives direction 0, 13 or 8 gives 1, 10 or 4
        // gives 2, and 12 or 6 gives 3. setAction does nothing if state and direction are
        // unchanged.
        if (display.isKeyPressed(11) || display.isKeyPressed(2)) {
            setAction(1, 0);
            return;
        }
        if (display.isKeyPressed(13) || display.isKeyPressed(8)) {
            setAction(1, 1);
            return;
        }
        if (display.isKeyPressed(10) || display.isKeyPressed(4)) {
            setAction(1, 2);
            return;
        }
        if (display.isKeyPressed(12) || display.isKeyPressed(6)) {
            setAction(1, 3);
            return;
        }
        // Standing with no direction key held only clears the keys.
        if (state == 2) {
            display.clearKeys();
            display.release();
            return;
        }
        if (display.isKeyPressed(11) || display.isKeyPressed(2)
                || display.isKeyPressed(13) || display.isKeyPressed(8)
                || display.isKeyPressed(10) || display.isKeyPressed(4)
                || display.isKeyPressed(12) || display.isKeyPressed(6)) return;
        // Any other state with no direction key held, such as a walk, falls back to standing.
        state = 2;
        refresh();
        display.clearKeys();
        display.release();
    }

    /**
     * Runs on the fire key. A talk script for what the hero faces takes priority and sets loading;
     * otherwise the facing box's script starts and sets bagOpen. Either flag makes onKeyPress and
     * onKeyRelease drop firePressed, so the same press never also starts an attack. Nothing
     * happens while loading, while the bag is open or while a script runs.
     */
    private void triggerInteraction() {
        if (Game.screen.loading) return;
        if (Game.screen.bagOpen) return;
        if (Game.script != null && !Game.script.isFinished()) return;
        ScriptPlayer queued = world.facingTalkScript();
        if (queued != null) {
            Game.screen.loading = true;
            Game.script = queued;
            return;
        }
        MenuEntry entry = world.facingBox();
        if (entry != null) {
            ScriptPlayer entryScript = entry.getScript();
            if (entryScript != null) {
                Game.screen.bagOpen = true;
                // The entry's script is reset, so it starts from its beginning each time the box
                // is opened.
                entryScript.reset();
                Game.script = entryScript;
                Game.screen.currentItem = entry;
            }
        }
    }

    private void autoRestoreLife() {
        // Uses healing potions one at a time until hp reaches half of maxHp. The recursion stops
        // when hp is high enough or refreshPotions finds none left. Id 17 is used before 19, and
        // each use takes one from amount.
        if (hpPotion == null || hp >= (maxHp >> 1)) return;
        lifePotionUsed = true;
        hpPotion.use();
        hpPotion.amount--;
        // lastHp is raised to the healed hp if it was lower.
        if (lastHp < hp) lastHp = hp;
        StringBuffer buffer = new StringBuffer();
        buffer.append("\u81ea\u52a8\u4f7f\u7528").append(hpPotion.template.name).append("\u6062\u590d\u751f\u547d");
        Game.screen.addChatLine(buffer.toString().toCharArray());
        if (hpPotion.amount == 0) {
            inventory.remove(hpPotion.getTemplateId());
            hpPotion = null;
            refreshPotions();
        }
        showPotionBurst = true;
        autoRestoreLife();
        Game.screen.updateMenus();
        MissionManager.getInstance().tick();
    }

    /**
     * Runs when a hit takes hp below zero. It clears any running script and asks through a confirm
     * box with counter 109. With majorVersion "2" and the story not fully unlocked, a different
     * prompt is shown.
     */
    private void onDeath() {
        Game.script = null;
        Game.screen.waitingScript = null;
        Game.screen.messageBox.counter = 109;
        if (Game.majorVersion.equals("2") && !GameMenu.allStoryUnlocked) {
            Game.screen.messageBox.showConfirm("\u60a8\u8fd8\u672a\u5f00\u542f\u5173\u5361\uff0c\u662f\u5426\u514d\u8d39\u539f\u5730\u590d\u6d3b\uff1f".toCharArray());
        } else {
            Game.screen.messageBox.showConfirm(StringTable.getInstance().get((short) 132));
        }
    }

    /**
     * Example: started at frame 100 with duration 30, the window ends on the first updateAi at
     * frame 130 or later.
     */
    private void updateInvincible() {
        if (invincible) {
            if (GameCanvas.frameCount - invincibleStart >= invincibleDuration) {
                invincible = false;
                invincibleStart = 0;
                invincibleDuration = 0;
            }
        }
    }

    /**
     * Only the fields that applySkillBonuses may leave untouched start from 0 here. moveBonus,
     * artifactBonus and chargeEffect.bonusChance keep their old values when their skill has no
     * points.
     */
    private void resetBonuses() {
        comboCount = 0;
        comboAttackPercent = 0;
        critBonusPercent = 0;
        dodgeBonusPercent = 0;
        rageBonus = 0;
        defenseFromAttackPercent = 0;
        lootBonusPercent = 0;
    }

    /**
     * Applies one stat from a role file. Ids 0 and 3 set both current and maximum hp or mp. An id
     * without a case reads no value, so the file must carry no payload after such an id, or the
     * rest of the stream shifts.
     */
    private void readStat(DataInputStream stream, int statId)
            throws IOException {
        switch (statId) {
            case 0:
                hp = stream.readShort();
                maxHp = hp;
                break;
            case 1:
                defense = stream.readShort();
                break;
            case 2:
                attack = stream.readShort();
                break;
            case 3:
                mp = stream.readShort();
                maxMp = mp;
                break;
            case 5:
                critRate = stream.readShort();
                break;
            case 6:
                power = stream.readShort();
                break;
            case 7:
                dodgeRate = stream.readShort();
                break;
            default:
                break;
        }
    }

    private void readImageIds(DataInputStream stream) throws IOException {
        // Overwrites the shared image id table of the hero kind in place, loading an image only
        // for ids that differ. The length comes from that table, so it must match what
        // writeImageIds wrote.
        short[] ids = ((Frames) Registry.getInstance().table.get(Registry.HERO_KIND)).imageIds;
        int length = ids.length;
        for (int i = 0; i < length; i++) {
            short value = stream.readShort();
            if (value != ids[i]) {
                Assets.getInstance().release(ids[i]);
                images[i] = Assets.getInstance().loadImage(value);
                ids[i] = value;
            }
        }
    }

    /**
     * Writes one short per entry of the shared hero image id table, which readImageIds reads back
     * with the same length.
     */
    private void writeImageIds(DataOutputStream stream) throws IOException {
        short[] ids = ((Frames) Registry.getInstance().table.get(Registry.HERO_KIND)).imageIds;
        for (int i = 0; i < ids.length; i++) {
            stream.writeShort(ids[i]);
        }
    }

    /**
     * The shadow is drawn 3 pixels below posY, only in states 0, 1, 2 and 4; anchor 33 is HCENTER
     * plus BOTTOM.
     */
    private void drawShadow(javax.microedition.lcdui.Graphics graphics, int x, int y) {
        if (state == 2 || state == 4 || state == 0 || state == 1) {
            graphics.drawImage(shadowImage, posX - x, posY - y + 3, 33);
        }
    }

    private void setAction(int action, int index) {
        // walkTicks restarts only when entering state 1 from another state.
        if (state == action && direction == index) return;
        if (state != 1 && action == 1) {
            walkTicks = 0;
        }
        state = action;
        direction = index;
        refresh();
    }

    /**
     * Layout: one skipped byte, an unsigned count, that many animations, then a boolean flag and
     * an optional extra animation.
     */
    private void readStateAnimations(DataInputStream stream) throws IOException {
        stream.read();
        int count = stream.read() & 0xFF;
        stateAnimations = new Animation[count];
        for (int i = 0; i < count; i++) {
            Animation animation = Animation.read(stream);
            stateAnimations[i] = animation;
        }
        if (stream.readBoolean()) {
            extraAnimation = Animation.read(stream);
        }
    }

    /**
     * One short per skill, 17 in all, matching readSkillPoints.
     */
    private void writeSkillPoints(DataOutputStream stream) throws IOException {
        int length = skillPoints.length;
        for (int i = 0; i < length; i++) {
            stream.writeShort(skillPoints[i]);
        }
    }

    /**
     * The pet follows the hero's position and loops its animation, restarting after its last
     * frame.
     */
    private void drawPet(javax.microedition.lcdui.Graphics graphics, int x, int y) {
        if (petSprite == null) return;
        petSprite.posX = posX;
        petSprite.posY = posY;
        petSprite.drawIfVisible(graphics, x, y);
        petSprite.advanceTick();
        if (petSprite.isLastFrame()) {
            petSprite.reset();
        }
    }

    /**
     * A short count, then pairs of stat id and value that readStat handles.
     */
    private void readStatList(DataInputStream stream) throws IOException {
        short count = stream.readShort();
        for (int i = 0; i < count; i++) {
            readStat(stream, stream.readShort());
        }
    }

    /**
     * The byte between the two arrays is skipped.
     */
    private void readActions(DataInputStream stream) throws IOException {
        frontActions = readActionArray(stream);
        stream.readByte();
        backActions = readActionArray(stream);
    }

    /**
     * An unsigned byte count followed by that many events; each event's depth records its index.
     */
    private GameEvent[] readActionArray(DataInputStream stream)
            throws IOException {
        int count = stream.readByte() & 0xFF;
        GameEvent[] events = new GameEvent[count];
        for (int i = 0; i < count; i++) {
            GameEvent event = new GameEvent();
            event.readFull(stream);
            event.depth = i;
            events[i] = event;
        }
        return events;
    }

    private void readStrings(DataInputStream stream) throws IOException {
        int count = stream.readByte() & 0xFF;
        String[] strings = new String[count];
        for (int i = 0; i < count; i++) {
            strings[i] = stream.readUTF();
        }
    }

    /**
     * Reads one short per skill, so the saved count must equal SKILL_NAMES.length.
     */
    private void readSkillPoints(DataInputStream stream) throws IOException {
        int length = skillPoints.length;
        for (int i = 0; i < length; i++) {
            skillPoints[i] = stream.readShort();
        }
    }

    /**
     * Releases the full-rage attack using backActions[0]. The action sets the animation, which
     * plays from its first frame, and the hero is invincible for 15 frames.
     */
    public void startAttackAction() {
        currentAction = backActions[0];
        state = 0;
        currentAction.apply();
        animation = currentAction.animation;
        setAutoPlay(true);
        resetFrame();
        animation.apply(this);
        startInvincible(15);
        // the artifact's aura plays; the key waits for its end (WalkSprite)
        refreshAuras();
        if (Game.screen.artifactAura != null) {
            Game.screen.artifactAuraPlaying = true;
            launchAura(Game.screen.artifactAura);
        }
    }

    /** An equipped treasure's or artifact's aura plays on the hero. */
    private void launchAura(ItemData aura) {
        WalkSprite sprite = new WalkSprite();
        // startTime uses the map frame counter, not GameCanvas.frameCount.
        sprite.startTime = GameCanvas.mapFrameCount;
        sprite.bind(aura);
        sprite.follow(this);
        sprite.start();
        world.addSprite(sprite);
    }

    /**
     * Keeps the two aura animations on Game.screen in step with slots 2 and 3, and updateAi calls
     * it every frame. With both slots empty it releases both auras and sets both indices to -1.
     */
    public void refreshAuras() {
        Item hpItem = equipment[2];
        Item mpItem = equipment[3];
        if (mpItem == null && hpItem == null) {
            hpAuraIndex = -1;
            mpAuraIndex = -1;
            if (Game.screen.artifactAura != null) {
                registry.release(Game.screen.artifactAura.animation.framesId);
                Game.screen.artifactAura = null;
            }
            if (Game.screen.treasureAura != null) {
                registry.release(Game.screen.treasureAura.animation.framesId);
                Game.screen.treasureAura = null;
            }
        } else {
            int hpChanged, mpChanged;
            if (hpItem != null) {
                // Each template has its own index. The change flag becomes 1 only when the index
                // actually moves, for example from 0 to 1 when 118 gives way to 119.
                if (hpItem.getTemplateId() == firstArtifactId && hpAuraIndex != 0) {
                    hpAuraIndex = 0;
                    hpChanged = 1;
                } else hpChanged = 0;
                if (hpItem.getTemplateId() == secondArtifactId && hpAuraIndex != 1) {
                    hpAuraIndex = 1;
                    hpChanged = 1;
                }
                if (hpItem.getTemplateId() == thirdArtifactId && hpAuraIndex != 2) {
                    hpAuraIndex = 2;
                    hpChanged = 1;
                }
            } else {
                // a removed treasure's aura goes with it
                hpChanged = hpAuraIndex >= 0 ? 1 : 0;
                hpAuraIndex = -1;
            }
            if (mpItem != null) {
                if (mpItem.getTemplateId() == 122 && mpAuraIndex != 0) {
                    mpAuraIndex = 0;
                    mpChanged = 1;
                } else mpChanged = 0;
                if (mpItem.getTemplateId() == 123 && mpAuraIndex != 1) {
                    mpAuraIndex = 1;
                    mpChanged = 1;
                }
                if (mpItem.getTemplateId() == 124 && mpAuraIndex != 2) {
                    mpAuraIndex = 2;
                    mpChanged = 1;
                }
            } else mpChanged = 0;
            // The change flags stop this per-frame call from reloading aura files. A sprite is
            // released and reloaded only when its index changed. Slot 3 items 122 to 124 drive
            // artifactAura from mpFiles, and slot 2 items 118, 119 and 121 drive treasureAura from
            // hpFiles. File order must match those indices.
            if (Game.screen.artifactAura != null && mpChanged != 0) {
                registry.release(Game.screen.artifactAura.animation.framesId);
            }
            if (Game.screen.treasureAura != null && hpChanged != 0) {
                registry.release(Game.screen.treasureAura.animation.framesId);
                Game.screen.treasureAura = null;
            }
            String[] mpFiles = {"role15.dat", "role17.dat", "role16.dat"};
            String[] hpFiles = {"role41.dat", "role42.dat", "role43.dat"};
            // registry.retain keeps the newly loaded frames until a later change releases them.
            if (mpAuraIndex >= 0 && mpChanged != 0) {
                Game.screen.artifactAura = new ItemData();
                Game.screen.artifactAura.load(mpFiles[mpAuraIndex]);
                registry.retain(Game.screen.artifactAura.animation.framesId);
            }
            if (hpAuraIndex >= 0 && hpChanged != 0) {
                Game.screen.treasureAura = new ItemData();
                Game.screen.treasureAura.load(hpFiles[hpAuraIndex]);
                registry.retain(Game.screen.treasureAura.animation.framesId);
            }
        }
    }

    /**
     * Picks the first held id in each list, so 17 is preferred over 19 and 18 over 20, and the
     * cursor is reset whenever a potion is found. The mp loop takes its bound from hpIds, so both
     * lists must keep the same length.
     */
    public void refreshPotions() {
        int i = 0;
        hpPotion = null;
        mpPotion = null;
        spiritPotion = null;
        short[] hpIds = {17, 19};
        for (short id : hpIds) {
            Item item = getItem(id);
            if (item != null) {
                hpPotion = item;
                Game.screen.resetCursor();
                break;
            }
        }
        short[] mpIds = {18, 20};
        int length = hpIds.length;
        for (; i < length; i++) {
            Item item = getItem(mpIds[i]);
            if (item != null) {
                mpPotion = item;
                Game.screen.resetCursor();
                break;
            }
        }
        spiritPotion = getItem((short) 127);
    }

    /**
     * Counts matches first to size the array exactly, then fills it in inventory order. It returns
     * null, not an empty array, when nothing matches.
     */
    public Item[] getStackableItems() {
        int index = 0;
        int total = getItemCount();
        int count = 0;
        for (int i = 0; i < total; i++) {
            count = ((Item) inventory.elementAt(i)).isStackable() ? count + 1 : count;
        }
        Item[] result;
        if (count == 0) {
            result = null;
        } else {
            result = new Item[count];
            int out = 0;
            for (; index < total; index++) {
                Item item = (Item) inventory.elementAt(index);
                if (item.isStackable()) {
                    result[out] = item;
                    out++;
                }
            }
        }
        return result;
    }

    /**
     * Same two-pass scan as getStackableItems, filtered by isUsableType.
     */
    public Item[] getUsableItems() {
        int index = 0;
        int total = getItemCount();
        int count = 0;
        for (int i = 0; i < total; i++) {
            count = ((Item) inventory.elementAt(i)).isUsableType() ? count + 1 : count;
        }
        Item[] result;
        if (count == 0) {
            result = null;
        } else {
            result = new Item[count];
            int out = 0;
            for (; index < total; index++) {
                Item item = (Item) inventory.elementAt(index);
                if (item.isUsableType()) {
                    result[out] = item;
                    out++;
                }
            }
        }
        return result;
    }

    /**
     * Doubles attack after adding the combo percent: attack 100 with comboAttackPercent 4 gives
     * (100 + 4) * 2 = 208. The crit chance is critRate / 5 + 10 percent, so critRate 50 needs a
     * roll below 20. A crit comes back negative, so callers must clear bit 31 before using the
     * number as damage.
     */
    public int calcAttack() {
        int value = (attack + attack * comboAttackPercent / 100) * 2;
        // the sign bit marks a critical hit
        return Game.random(0, 100) < (critRate / 5 + 10)
                ? value | Integer.MIN_VALUE : value;
    }

    /**
     * Each skill's entry in skillBonusMasks is a bit mask, and every set bit sends the skill's
     * current value to one field. Skill 1 has mask 6, so bits 1 and 2 give it both the crit and
     * the dodge bonus. Masks of 128 land on bit 7, which has no case and changes nothing. A skill
     * with zero points is skipped, so its field keeps the zero set by resetBonuses.
     */
    public void applySkillBonuses() {
        resetBonuses();
        Item item = equipment[3];
        int length = skillPoints.length;
        for (int i = 0; i < length; i++) {
            // level is points minus one. Skill 1 with 2 points reads skillValue(1, 1), which is
            // skillValues[5 + 1] = 2, so the crit and dodge bonuses both become 2. Skill 5 with 3
            // points reads index 21 + 2, giving lootBonusPercent 100.
            int level = skillPoints[i] - 1;
            if (level < 0) continue;
            int mask = skillBonusMasks[i];
            int value = skillValue(i, level);
            int bit = 0;
            while (bit < bonusBitCount) {
                if ((mask >> bit & 1) != 1) {
                    bit++;
                    continue;
                }
                switch (bit) {
                    case 0:
                        comboAttackPercent = value;
                        break;
                    case 1:
                        critBonusPercent = value;
                        break;
                    case 2:
                        dodgeBonusPercent = value;
                        break;
                    case 3:
                        rageBonus = value;
                        break;
                    case 4:
                        defenseFromAttackPercent = value;
                        break;
                    case 5:
                        // Learning skill 4 sets the game variable keyed by flySkillName, which
                        // updateMovement checks before allowing a special tile.
                        Game.setVar(flySkillName, 1);
                        break;
                    case 6:
                        lootBonusPercent = value;
                        break;
                    case 8:
                        // The item's stats are removed and applied again around the change, so
                        // whatever applyStats derives from moveBonus is recomputed.
                        if (equipment[2] != null && equipment[2].getTemplateId() == shieldArtifactId) {
                            equipment[2].removeStats();
                            moveBonus = value;
                            equipment[2].applyStats();
                            Game.screen.updateHealthBar();
                        } else {
                            moveBonus = 0;
                        }
                        break;
                    case 9:
                    case 10:
                    case 11:
                        // Skills 10 to 12 write the same field. autoUseShield and readState clear
                        // chargeEffect, so the value lands only while one is set.
                        if (chargeEffect != null) {
                            chargeEffect.bonusChance = value;
                        }
                        break;
                    case 12:
                        artifactBonus = value;
                        break;
                    case 13:
                        // Skills 14 to 16 each set comboCount only when their own slot-3 item,
                        // 122, 123 or 124, is equipped.
                        if (item != null && item.getTemplateId() == 122) {
                            comboCount = value;
                        }
                        break;
                    case 14:
                        if (item != null && item.getTemplateId() == 123) {
                            comboCount = value;
                        }
                        break;
                    case 15:
                        if (item != null && item.getTemplateId() == 124) {
                            comboCount = value;
                        }
                        break;
                    default:
                        break;
                }
                bit++;
            }
        }
    }

    /**
     * Advances the animation. Only when the frame changed does it ask the animation for a scene
     * action tied to actionStep and the new frame; a negative answer means none.
     */
    @Override
    public void step() {
        byte previous = this.frame;
        update();
        if (previous == this.frame) return;
        int pos = animation.sceneActionAt(actionStep, this.frame);
        if (pos >= 0) {
            Game.screen.handleSceneAction(pos);
        }
    }

    /**
     * Clears the message counter once, then levels up the given number of times.
     */
    public void levelUpTimes(int steps) {
        int i = 0;
        Game.screen.messageBox.counter = 0;
        for (; i < steps; i++) {
            levelUp();
        }
    }

    /**
     * Types 9 and 10 match the ids getStatName uses for these entries; any other type is ignored.
     */
    public void addCurrency(int type, int amount) {
        switch (type) {
            case 9:
                money += amount;
                break;
            case 10:
                iron += amount;
                break;
            default:
                break;
        }
    }

    /**
     * Applies a monster's hit, and invincibility blocks all of it. The monster's hit effect is
     * copied onto the hero once and then removed from the monster, and a charge effect drains the
     * monster. Outside an attack the hero turns: monster direction 0 becomes 1, 2 becomes 3, 1
     * becomes 0 and 3 becomes 2.
     */
    public void onHitByMonster(Monster monster) {
        int minDamage = 1;
        if (invincible) return;
        if (monster.hitEffect != null) {
            activeEffect = monster.hitEffect.rollCopy();
            monster.hitEffect = null;
        }
        if (chargeEffect != null) {
            chargeEffect.drainCurrentHp(monster);
        }
        moved = true;
        if (state != 0) {
            if (monster.direction == 0 || monster.direction == 2) {
                direction = monster.direction + 1;
            } else {
                direction = monster.direction - 1;
            }
        }
        int enemyAttack = monster.getAttackPower();
        // An attack of 0 empties hp without a dodge roll and does not reach onDeath, since hp is
        // then 0, not below it.
        if (enemyAttack == 0) {
            hp = 0;
        } else {
            int roll = Game.random(0, 100);
            // dodgeRate 50 gives a 20 percent dodge: a roll below 20 ends the hit.
            if (dodgeRate / 5 + 10 > roll) return;
            // The monster's getAttackPower value is its attack. Damage is attack minus
            // defense, shifted by jitter/500 of itself (±50 moves it ±10%), then cut by
            // damageReduction percent. Example: 260 - 60 = 200, jitter 25 gives 210, and a
            // reduction of 30 gives 147.
            int base = enemyAttack - defense;
            int varied = base + Game.random(-50, 50) * base / 500;
            int reduced = varied - damageReduction * varied / 100;
            // Only a negative result turns into 1; a result of exactly 0 deals nothing. Attack 50
            // against defense 60 gives base -10, and so 1 damage.
            int damage = reduced >= 0 ? reduced : minDamage;
            lastHp = hp;
            // Only the low 24 bits of damage are subtracted.
            hp -= damage & 0xFFFFFF;
            // autoRestoreLife runs before the death check, so that check sees hp after any
            // automatic potion.
            autoRestoreLife();
            if (hp < 0) {
                onDeath();
            } else {
                if (currentAction != null) {
                    currentAction.undo();
                    currentAction = null;
                }
                Game.screen.handleSceneAction(0);
                // A hit from an invincible monster uses state 5 and any other hit uses state 4;
                // restartCycle returns both to 2.
                if (monster.isInvincible()) {
                    state = 5;
                    refresh();
                } else {
                    state = 4;
                    refresh();
                }
            }
        }
    }

    public void putItem(Item item) {
        // Stackable items merge by id, with amount as the count. A non-stackable one replaces
        // any item with the same id. refreshPotions runs when a new stack appears so the auto-use
        // slots can pick it up.
        if (!item.isStackable()) {
            inventory.put(item.getTemplateId(), item);
        } else {
            Item existing = (Item) inventory.get(item.getTemplateId());
            if (existing != null) {
                // A merge adds exactly one, whatever amount the incoming item carries.
                existing.amount++;
            } else {
                inventory.put(item.getTemplateId(), item);
                refreshPotions();
            }
        }
    }

    /**
     * Applies a hit from a sprite. A sprite whose config is not multiUse hits only once. started
     * is set before the invincibility check, so a single-use sprite that meets an invincible hero
     * is spent without effect.
     */
    public void onHitBy(WalkSprite sprite) {
        int minDamage = 1;
        if (sprite.started && !sprite.config.multiUse) return;
        sprite.started = true;
        if (invincible) return;
        sprite.onHitHero(this);
        moved = true;
        if (state != 0) {
            if (sprite.direction == 0 || sprite.direction == 2) {
                direction = sprite.direction + 1;
            } else {
                direction = sprite.direction - 1;
            }
        }
        // Same damage formula as onHitByMonster, with the sprite's damage as the attack value.
        int enemyAttack = sprite.hitDamage();
        if (enemyAttack == 0) {
            hp = 0;
        } else {
            int roll = Game.random(0, 100);
            if (dodgeRate / 5 + 10 > roll) return;
            int jitter = Game.random(-50, 50);
            int base = enemyAttack - defense;
            int varied = base + jitter * base / 500;
            int reduced = varied - damageReduction * varied / 100;
            int damage = reduced >= 0 ? reduced : minDamage;
            lastHp = hp;
            hp -= damage & 0xFFFFFF;
            autoRestoreLife();
            if (hp < 0) {
                onDeath();
            } else {
                if (currentAction != null) {
                    currentAction.undo();
                    currentAction = null;
                }
                Game.screen.handleSceneAction(0);
                // Unlike a monster hit, this always uses state 4.
                state = 4;
                refresh();
            }
        }
    }

    /**
     * Reads exactly the layout writeState writes, so a change to one must be mirrored in the
     * other, including field widths: defense, mp, maxMp and money are ints. loadRole must have
     * already loaded frontActions, backActions and stateAnimations so their lengths match the saved
     * data.
     */
    public void readState(DataInputStream stream) throws IOException {
        int j = 0;
        // A loaded hero starts without invincibility or a charge effect.
        invincible = false;
        chargeEffect = null;
        int length = frontActions.length;
        for (int i = 0; i < length; i++) {
            frontActions[i].enabled = stream.readBoolean();
        }
        int backLength = backActions.length;
        for (; j < backLength; j++) {
            backActions[j].enabled = stream.readBoolean();
        }
        name = stream.readUTF();
        // Java evaluates arguments left to right, so x is read before y, matching writeState.
        setPosition(stream.readShort(), stream.readShort());
        direction = stream.readByte();
        freeSkillPoints = stream.readShort();
        mpAuraIndex = stream.readShort();
        // The value stored in stateAnimations[1] is restored through setValue.
        stateAnimations[1].setValue(stream.readShort());
        moveBonus = stream.readShort();
        extraAttackPercent = stream.readShort();
        extraPoints = stream.readShort();
        expBonusPercent = stream.readShort();
        savedIndex = stream.readShort();
        hp = stream.readShort();
        defense = stream.readInt();
        damageReduction = stream.readShort();
        mp = stream.readInt();
        maxMp = stream.readInt();
        power = stream.readShort();
        critRate = stream.readShort();
        dodgeRate = stream.readShort();
        level = stream.readShort();
        exp = stream.readShort();
        baseHpBonus = stream.readShort();
        baseMpBonus = stream.readShort();
        baseAttackBonus = stream.readShort();
        baseDefenseBonus = stream.readShort();
        baseCritBonus = stream.readShort();
        baseHitBonus = stream.readShort();
        baseDodgeBonus = stream.readShort();
        speedStat = stream.readShort();
        growthHp = stream.readShort();
        growthMp = stream.readShort();
        growthAttack = stream.readShort();
        growthDefense = stream.readShort();
        growthCrit = stream.readShort();
        growthSpeed = stream.readShort();
        growthDodge = stream.readShort();
        hpRegen = stream.readShort();
        mpRegen = stream.readShort();
        money = stream.readInt();
        // Image ids, inventory with equipment, skill points and the stone counters follow the
        // scalar fields, in this order.
        readImageIds(stream);
        readInventory(stream);
        readSkillPoints(stream);
        // The stone counters are static fields on Item, not fields of the hero.
        Item.hpStones = stream.readShort();
        Item.mpStones = stream.readShort();
        Item.powerStones = stream.readShort();
        Item.guardStones = stream.readShort();
        // Aura bonuses are cleared before recalcStats. The equipped slot-2 and slot-3 items then
        // remove and re-apply their stats, so their effect is rebuilt on the recalculated values.
        clearAuraBonuses();
        applyDirection();
        recalcStats();
        Item item = equipment[2];
        if (item != null) {
            item.removeStats();
            item.applyStats();
        }
        Item item2 = equipment[3];
        if (item2 != null) {
            item2.removeStats();
            item2.applyStats();
        }
        animation.apply(Game.hero);
        // Both indices go to -1 so that refreshAuras sees a change and reloads the auras: a 119 in
        // slot 2 moves hpAuraIndex from -1 to 1 and loads hpFiles[1].
        hpAuraIndex = -1;
        mpAuraIndex = -1;
        refreshAuras();
    }

    /**
     * Field for field, the mirror of readState: action flags first, then name, position and
     * direction, the scalar stats, image ids, inventory, skill points and the four stone counters.
     */
    public void writeState(DataOutputStream stream) throws IOException {
        int length = frontActions.length;
        for (int i = 0; i < length; i++) {
            stream.writeBoolean(frontActions[i].enabled);
        }
        int backLength = backActions.length;
        for (int i = 0; i < backLength; i++) {
            stream.writeBoolean(backActions[i].enabled);
        }
        stream.writeUTF(name);
        // Positions are written as shorts, so a coordinate outside -32768 to 32767 does not come
        // back unchanged.
        stream.writeShort(posX);
        stream.writeShort(posY);
        stream.writeByte(direction);
        stream.writeShort(freeSkillPoints);
        stream.writeShort(mpAuraIndex);
        stream.writeShort(stateAnimations[1].getValue(0));
        stream.writeShort(moveBonus);
        stream.writeShort(extraAttackPercent);
        stream.writeShort(extraPoints);
        stream.writeShort(expBonusPercent);
        stream.writeShort(savedIndex);
        stream.writeShort(hp);
        stream.writeInt(defense);
        stream.writeShort(damageReduction);
        stream.writeInt(mp);
        stream.writeInt(maxMp);
        stream.writeShort(power);
        stream.writeShort(critRate);
        stream.writeShort(dodgeRate);
        stream.writeShort(level);
        stream.writeShort(exp);
        stream.writeShort(baseHpBonus);
        stream.writeShort(baseMpBonus);
        stream.writeShort(baseAttackBonus);
        stream.writeShort(baseDefenseBonus);
        stream.writeShort(baseCritBonus);
        stream.writeShort(baseHitBonus);
        stream.writeShort(baseDodgeBonus);
        stream.writeShort(speedStat);
        stream.writeShort(growthHp);
        stream.writeShort(growthMp);
        stream.writeShort(growthAttack);
        stream.writeShort(growthDefense);
        stream.writeShort(growthCrit);
        stream.writeShort(growthSpeed);
        stream.writeShort(growthDodge);
        stream.writeShort(hpRegen);
        stream.writeShort(mpRegen);
        stream.writeInt(money);
        writeImageIds(stream);
        writeInventory(stream);
        writeSkillPoints(stream);
        stream.writeShort(Item.hpStones);
        stream.writeShort(Item.mpStones);
        stream.writeShort(Item.powerStones);
        stream.writeShort(Item.guardStones);
    }

    /**
     * Builds the hero from a role file: a skipped leading short, the stat list, the state
     * animations, then the actions and a string block, followed by recalcStats. recalcStats
     * rebuilds maxHp and maxMp from base and growth values, so the file's hp and mp survive only
     * as current values capped to those maxima. Any exception ends the load quietly and leaves the
     * fields read so far.
     */
    public void loadRole(String name) {
        try {
            DataInputStream stream = world.openStream(name);
            stream.readShort();
            readStatList(stream);
            readStateAnimations(stream);
            // direction is set and refresh called only once stateAnimations exists.
            direction = 1;
            refresh();
            readActions(stream);
            readStrings(stream);
            stream.close();
            recalcStats();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void drawIfVisible(javax.microedition.lcdui.Graphics graphics, int x, int y) {
        // Draw order: shadow, back aura, sprite, pet, status effect, front aura, then the
        // potion burst. Auras are hidden while the screen blinks.
        drawShadow(graphics, x, y);
        // auraBack is drawn before the sprite and auraFront after it; the front layer also shows
        // during invincibility.
        if (!Game.screen.blinking && auraActive) {
            auraBack.posX = posX;
            auraBack.posY = posY;
            auraBack.drawIfVisible(graphics, x, y);
            auraBack.update();
        }

        drawSprite(graphics, x, y);

        drawPet(graphics, x, y);

        if (activeEffect != null) {
            activeEffect.draw(graphics, this);
        }

        if (!Game.screen.blinking && (auraActive || invincible)) {
            auraFront.posX = posX;
            auraFront.posY = posY;
            auraFront.drawIfVisible(graphics, x, y);
            auraFront.update();
        }

        // showPotionBurst is set when a potion is used and stays set until the burst reaches its
        // last frame.
        if (showPotionBurst) {
            Game.screen.potionBurst.posX = posX;
            Game.screen.potionBurst.posY = posY;
            Game.screen.potionBurst.drawIfVisible(graphics, x, y);
            if (Game.screen.potionBurst.isLastFrame()) {
                showPotionBurst = false;
                Game.screen.potionBurst.reset();
            } else {
                Game.screen.potionBurst.advanceTick();
            }
        }
    }

    /**
     * Items 118, 119 and 121 each grant one point in skills 7, 6 and 8, the skills whose
     * requirement entries name those items, before the item itself is added.
     */
    public void addItem(short itemId) {
        if (itemId == firstArtifactId) skillPoints[7] = 1;
        if (itemId == secondArtifactId) skillPoints[6] = 1;
        if (itemId == thirdArtifactId) skillPoints[8] = 1;
        addItems(itemId, 1);
    }

    /**
     * Stackable types merge into one entry by id, and refreshPotions runs when a new stack
     * appears. A non-stackable item is added only if none with that id is held, and amount is then
     * ignored; putItem, by contrast, replaces it.
     */
    public void addItems(short itemId, int amount) {
        Frame frame = Game.getFrame(itemId);
        Item item = (Item) inventory.get(itemId);
        if (Item.isStackableType(frame.type)) {
            if (item == null) {
                Item newItem = new Item(itemId);
                newItem.amount = amount;
                inventory.put(itemId, newItem);
                refreshPotions();
            } else {
                item.amount += amount;
            }
        } else if (item == null) {
            inventory.put(itemId, new Item(frame));
        }
    }

    /**
     * False for a null frame or when no equipped item has the frame's template.
     */
    public boolean hasItemEffect(Frame frame, int level) {
        boolean result = false;
        if (frame != null) {
            int length = equipment.length;
            for (int i = 0; i < length; i++) {
                Item item = equipment[i];
                // Only the first slot holding the template decides. An item that can still level
                // up needs at least the given level, and one that cannot always counts.
                if (item != null && item.template.id == frame.id) {
                    boolean upgradable = item.canLevelUp();
                    if (upgradable && item.level >= level) {
                        return true;
                    }
                    if (!upgradable) {
                        result = true;
                    }
                    return result;
                }
            }
            return result;
        }
        return result;
    }

    @Override
    public void selectAnimation() {
        // stateAnimations is indexed by state, so it needs an entry for every state in use, up to
        // flyState (9).
        animation = stateAnimations[state];
    }

    public Item getItem(short id) {
        return (Item) inventory.get(id);
    }

    /**
     * Caps rage at maxRage and calls onRageFull on every call that ends full, including one that
     * finds rage already full.
     */
    public void addRage(int amount) {
        rage += amount;
        if (rage >= maxRage) {
            rage = maxRage;
            Game.screen.onRageFull();
        }
    }

    /**
     * Moves the hero through the actor layer rather than setting posX and posY directly.
     */
    public void setPosition(int x, int y) {
        Game.actorLayer.reschedule(this, x, y);
    }

    /**
     * Decides whether a capture becomes available against a monster that is neither halted nor
     * alerted, inside the view range and above 0 hp. With 119 or 121 in slot 2, only an active hit
     * effect on the monster counts, and the method returns right after. Other slot-2 items go
     * through a durability roll, and only 118 then grants a capture, when the monster is at 40
     * percent hp or less. A success sets world.captureReady and marks the monster alerted, so it
     * is not checked again.
     */
    public void checkCapture(Monster monster) {
        if (monster.halted || monster.alerted) return;
        int dx = Math.abs(monster.posX - posX);
        int dy = Math.abs(monster.posY - posY);
        if (dx >= Screen.viewRangeX || dy >= Screen.viewRangeY || monster.hpPercent <= 0) return;
        Item item = equipment[2];
        if (item == null) return;
        short templateId = item.template.id;
        if (templateId == secondArtifactId) {
            if (monster.hitEffect != null && monster.hitEffect.active) {
                world.captureReady = true;
                monster.alerted = true;
            }
            return;
        }
        if (templateId == thirdArtifactId) {
            if (monster.hitEffect != null && monster.hitEffect.active) {
                world.captureReady = true;
                monster.alerted = true;
            }
            return;
        }
        int roll = Game.random(0, 100);
        if (item.durability == 0) return;
        // At durability 400 or more there is no roll. From 1 to 399, a roll above 30 ends the
        // check: the band from 200 passes the first test with rolls up to 50 but still meets the
        // second.
        if (item.durability < 400) {
            if (item.durability >= 200 && roll > 50) return;
            if (item.durability >= 1 && roll > 30) return;
        }
        if (templateId == firstArtifactId) {
            if (monster.hpPercent <= 40) {
                world.captureReady = true;
                monster.alerted = true;
            }
        } else if (templateId == secondArtifactId) {
            if (monster.hpPercent <= 30 || monster.hitEffect != null && monster.hitEffect.active) {
                world.captureReady = true;
                monster.alerted = true;
            }
        } else if (templateId == thirdArtifactId) {
            if (monster.hpPercent <= 50 || monster.hitEffect != null && monster.hitEffect.active) {
                world.captureReady = true;
                monster.alerted = true;
            }
        }
    }

    /**
     * Rebuilds the inventory from a short count and items keyed by template id, then reads each
     * equipment slot as a flag plus an id. Equipped items are looked up in the new inventory, so
     * an id not stored there leaves that slot null.
     */
    public void readInventory(DataInputStream stream) throws IOException {
        int index = 0;
        inventory.clear();
        short count = stream.readShort();
        for (int i = 0; i < count; i++) {
            Item item = new Item();
            item.readFrom(stream);
            inventory.put(item.getTemplateId(), item);
        }
        int length = equipment.length;
        for (; index < length; index++) {
            equipment[index] = null;
            if (stream.readBoolean()) {
                short itemId = stream.readShort();
                equipment[index] = getItem(itemId);
            }
        }
    }

    /**
     * Mirror of readInventory. An equipped item is stored by template id only, so it must also be
     * in the inventory to come back.
     */
    public void writeInventory(DataOutputStream stream) throws IOException {
        int total = getItemCount();
        stream.writeShort(total);
        for (int i = 0; i < total; i++) {
            ((Item) inventory.elementAt(i)).writeTo(stream);
        }
        int length = equipment.length;
        for (int i = 0; i < length; i++) {
            if (equipment[i] == null) {
                stream.writeBoolean(false);
            } else {
                stream.writeBoolean(true);
                stream.writeShort(equipment[i].getTemplateId());
            }
        }
    }

    /**
     * A stackable item loses amount, and its entry goes at 0 or below. A non-stackable one is
     * removed whatever amount is given. An absent id does nothing.
     */
    public void removeItems(short itemId, int amount) {
        Item item = (Item) inventory.get(itemId);
        if (item == null) return;
        if (item.isStackable()) {
            item.amount = item.amount - amount;
            if (item.amount <= 0) {
                inventory.remove(itemId);
            }
        } else {
            inventory.remove(itemId);
        }
    }

    /**
     * Skill i's values start after the levels of all earlier skills: skill 2 at level 0 reads
     * index 10, giving 1. level must stay below skillMaxLevels[skillIndex], or it reads into the
     * next skill's values.
     */
    public int skillValue(int skillIndex, int level) {
        int offset = 0;
        for (int i = 0; i < skillIndex; i++) {
            offset += skillMaxLevels[i];
        }
        return skillValues[offset + level];
    }

    /**
     * 0 when the id is absent.
     */
    public int countItem(short itemId) {
        Item item = (Item) inventory.get(itemId);
        return item == null ? 0 : item.amount;
    }

    /**
     * Code 99 equips a new 118 in slot 2, applies its stats, stores it and refreshes the auras.
     * Code 1 takes one 118 from the inventory and clears slot 2 after removing its stats.
     */
    void onStateChange(int code) {
        if (code == 99) {
            equipment[2] = new Item(Game.getFrame((short) firstArtifactId));
            equipment[2].applyStats();
            putItem(equipment[2]);
            refreshAuras();
        }
        if (code == 1) {
            removeItem((short) firstArtifactId);
            if (equipment[2] != null) {
                equipment[2].removeStats();
                equipment[2] = null;
            }
        }
    }

    public void addExp(int amount) {
        // The percentage is taken from the amount gained.
        exp += amount * expBonusPercent / 100;
        exp += amount;
        Game.screen.messageBox.counter = 0;
        // Each level-up raises levelExp through recalcStats, so the loop stops at the new
        // threshold. From level 1 with exp 400, 150 is spent; level 2 then needs 260, and 250 is
        // kept.
        while (exp >= levelExp) {
            exp -= levelExp;
            levelUp();
        }
    }

    public void removeItem(short itemId) {
        removeItems(itemId, 1);
    }

    /**
     * Display names for the stat ids that readStat uses, plus ids 8 to 11; id 4 and any other id
     * fall to the default name.
     */
    public String getStatName(int stat) {
        String name;
        switch (stat) {
            case 0:
                name = "\u751f\u547d";
                break;
            case 1:
                name = "\u9632\u5fa1\u529b";
                break;
            case 2:
                name = "\u653b\u51fb\u529b";
                break;
            case 3:
                name = "\u6012\u6c14";
                break;
            case 5:
                name = "\u66b4\u51fb";
                break;
            case 6:
                name = "\u547d\u4e2d";
                break;
            case 7:
                name = "\u95ea\u907f";
                break;
            case 8:
                name = "\u7ecf\u9a8c";
                break;
            case 9:
                name = "\u91d1\u94b1";
                break;
            case 10:
                name = "\u7cbe\u94c1";
                break;
            case 11:
                name = "\u65b0\u6280\u80fd";
                break;
            default:
                name = "\u4e0d\u77e5\u9053";
                break;
        }
        return name;
    }

    /**
     * Caps at maxHp but has no floor, and a negative amount never calls onDeath.
     */
    public void addHp(int amount) {
        hp += amount;
        if (hp >= maxHp) {
            hp = maxHp;
        }
    }

    /**
     * Drains are ignored while invincible; gains cap at maxMp.
     */
    public void addMp(int amount) {
        if (amount < 0 && invincible) return;
        mp += amount;
        if (mp >= maxMp) {
            mp = maxMp;
        }
    }

    @Override
    void restartCycle() {
        // States 4 and 5, set when hit, and 6, set by startJump, end here and return to state 2
        // with forced movement cleared.
        if (state == 4 || state == 5 || state == 6) {
            state = 2;
            refresh();
            forcedMove = false;
            onTrigger = false;
        } else if (state == flyState) {
            // targetTile packs the tile x and y, and the position is shifted right by 4 to compare
            // against them. Until they match, the flight animation restarts.
            if (posX >> 4 == (targetTile >> 16 & 0xFFFF) && posY >> 4 == (targetTile & 0xFFFF)) {
                state = 2;
                refresh();
                forcedMove = false;
                onSpecialTile = false;
            } else {
                reset();
            }
        } else if (state != 0) {
            reset();
        } else if (!attackPending) {
            endBattle();
        } else {
            // Each animation end with a fire release pending moves to the next action step. With
            // animation.stepCount 3, steps 0, 1 and 2 can play, and a release pending at the end
            // of step 2 ends the attack just as no release would.
            attackPending = false;
            actionStep++;
            if (actionStep >= animation.stepCount) {
                endBattle();
            } else {
                sequence = animation.lookup(direction, actionStep);
                reset();
                animation.apply(this);
            }
        }
    }

    /**
     * Key codes -5 and 53 both count as fire. The press tries an interaction, and if that opened a
     * script or the bag, firePressed is cancelled so the release will not attack.
     */
    public void onKeyPress(int keyCode) {
        if (inputLocked) return;
        switch (keyCode) {
            case -5:
            case 53:
                firePressed = true;
                triggerInteraction();
                break;
            default:
                break;
        }
        if (Game.screen.loading || Game.screen.bagOpen) {
            firePressed = false;
        }
    }

    /**
     * A release becomes an attack only if the matching press was seen while input was free.
     */
    public void onKeyRelease(int keyCode) {
        if (inputLocked) return;
        if (Game.screen.loading || Game.screen.bagOpen) {
            firePressed = false;
            return;
        }
        switch (keyCode) {
            case -5:
            case 53:
                if (firePressed) {
                    attackPending = true;
                    firePressed = false;
                }
                break;
            default:
                break;
        }
    }

    public int getItemCount() {
        return inventory.size();
    }

    /**
     * Restarts the window from now and replaces any longer one still running: invincible for 30
     * from frame 100, then startInvincible(15) at frame 110, ends at 125.
     */
    public void startInvincible(int duration) {
        invincible = true;
        invincibleStart = GameCanvas.frameCount;
        invincibleDuration = duration;
    }

    /**
     * Per-frame logic, in an order the rest depends on. First come counters and regeneration,
     * automatic shield, hp, mp and spirit use, and the status effect. Then, unless the talk panel
     * is open, come auras, input, animation or jump steps, mounting, path or normal movement, and
     * finally any map script under the hero or mount.
     */
    @Override
    public void updateAi() {
        if (state == 1) {
            walkTicks++;
        }
        // The skill flag clears once the hero is back in state 2.
        if (Game.screen.skillActive && state == 2) {
            Game.screen.skillActive = false;
        }
        // Every 16th frame.
        if ((GameCanvas.frameCount & 15) == 0) {
            addHp(hpRegen);
            addMp(mpRegen);
        }
        autoUseShield();
        autoRestoreLife();
        autoRestoreInner();
        autoRestoreSpirit();
        updateEffect();
        // With the talk panel open, only the automatic upkeep above runs.
        if (Game.screen.talkPanelShown) return;
        refreshAuras();
        if (!Game.screen.blinking && !inputLocked) {
            handleInput();
        }
        // A null animation or state 6 takes the forced-step path, and updateForcedStep runs on
        // every such frame, so stepSpeeds must already be built.
        if (animation == null || state == 6) {
            moveSpeed = 0;
            updateForcedStep();
            // During a jump the speed comes from the table built in startJump. Frames past its
            // end stand still.
            if (frame < stepSpeeds.length) {
                moveSpeed = stepSpeeds[frame];
            }
        } else {
            try {
                animation.apply(this);
            } catch (Exception ignored) {
            }
        }
        updateMount();
        if (onPath) {
            followPath(false, false);
            Game.screen.centerCamera();
        } else {
            updateMovement();
        }
        // The mount stays locked only while a script runs: it is locked here and unlocked below
        // only when no script is active.
        if (isMounted() && !Game.screen.rideBlocked) {
            mount.locked = true;
        }
        updateInvincible();
        if (Game.script == null || Game.script.isFinished()) {
            if (isMounted()) {
                mount.locked = false;
            }
            int px = this.posX;
            int py = this.posY;
            if (isMounted()) {
                px = mount.posX;
                py = mount.posY;
            }
            // A map script found under the hero, or under the mount when riding, is reset and
            // stepped once, and dropped at once if it finishes in that step.
            ScriptPlayer script = Game.map.getObjectAt(px, py);
            if (script != null) {
                script.reset();
                Game.script = script;
                script.step();
                if (Game.script.isFinished()) {
                    Game.script = null;
                }
            }
        }
    }

    /**
     * A learned skill stays usable. An unlearned one checks skillRequireData: type 1 needs points
     * in the skill named by the low byte, type 2 needs the item with that id, and type 3 always
     * blocks. Entry 256 gives skill 1 type 1 and operand 0, so it needs skill 0. Entry 631 gives
     * skill 6 type 2 and operand 119, so it needs item 119.
     */
    public boolean canUseSkill(int index) {
        boolean usable = true;
        if (skillRequireData[index] != 0 && skillPoints[index] == 0) {
            int type = skillRequireData[index] >> 8 & 0xFF;
            int value = skillRequireData[index] & 0xFF;
            if (type == 1) {
                if (skillPoints[value] <= 0) {
                    usable = false;
                }
            } else if (type == 2) {
                if (countItem((short) value) <= 0) {
                    usable = false;
                }
            } else if (type == 3) {
                usable = false;
            }
        }
        return usable;
    }

    /**
     * The prerequisite skill index for type 1 entries, and -1 for any other type.
     */
    public int getRequiredSkill(int index) {
        return (skillRequireData[index] >> 8 & 0xFF) != 1 ? -1 : skillRequireData[index] & 0xFF;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Null when the skill can still be learned. Otherwise it returns a reason drawn from the same
     * requirement types as canUseSkill, checked after the maximum level. Types 2 and 3 share one
     * message.
     */
    public String getSkillHint(int index) {
        String hint = null;
        StringBuffer buffer = new StringBuffer();
        if (skillPoints[index] >= skillMaxLevels[index]) {
            hint = buffer.append("\u5df2\u7ecf\u8fbe\u5230\u6700\u9ad8\u7ea7\u4e86").toString();
        } else if (skillRequireData[index] != 0) {
            int type = skillRequireData[index] >> 8 & 0xFF;
            int value = skillRequireData[index] & 0xFF;
            if (type == 1) {
                if (skillPoints[value] <= 0) {
                    hint = buffer.append("\u9700\u8981\u4e60\u5f97").append(SKILL_NAMES[value]).toString();
                }
            } else if (type == 2) {
                if (countItem((short) value) <= 0) {
                    hint = buffer.append("\u9700\u8981\u901a\u8fc7\u5267\u60c5\u624d\u53ef\u4e60\u5f97").toString();
                }
            } else if (type == 3) {
                hint = buffer.append("\u9700\u8981\u901a\u8fc7\u5267\u60c5\u624d\u53ef\u4e60\u5f97").toString();
            }
        }
        return hint;
    }

    /**
     * 200 plus 500 per point held: a skill with 2 points costs 1200, which subtractSkillExp takes
     * from money.
     */
    public int getSkillExpNeed(int index) {
        return skillPoints[index] * 500 + 200;
    }

    /**
     * Effect ids that have a frame are placed at mapX, mapY using the frame's icon offsets. An id
     * with no frame is paid out only while negative: -120 adds three effects, at -120, -70 and
     * -20, and stops at 30. A non-negative id without a frame adds nothing.
     */
    public void drawEffects() {
        TileMap map = Game.map;
        int length = effectIds.length;
        for (int i = 0; i < length; i++) {
            Frame frame = Game.getFrame(effectIds[i]);
            if (frame == null) {
                // negative ids are paid out in chunks of 50
                while (effectIds[i] < 0) {
                    map.addEffect((short) 1400, mapX, mapY, 96, 80);
                    effectIds[i] += 50;
                }
            } else {
                map.addEffect(frame.id, mapX, mapY, frame.iconX, frame.iconY);
            }
        }
        effectIds = null;
    }

    /**
     * Sets rage to full and notifies the screen, even if rage already was full.
     */
    public void fillRage() {
        rage = maxRage;
        Game.screen.onRageFull();
    }

    /**
     * money has no floor here.
     */
    void subtractSkillExp(int index) {
        money -= getSkillExpNeed(index);
    }

    /**
     * An unlearned skill shows its level-1 text; skill 5 at 0 points reads index 21.
     */
    public String getSkillDescription(int index) {
        int i = 0;
        int levelIndex = skillPoints[index];
        if (levelIndex > 0) levelIndex--;
        int offset = 0;
        for (; i < index; i++) {
            offset += skillMaxLevels[i];
        }
        return SKILL_DESCRIPTIONS[levelIndex + offset];
    }

    /**
     * Resets hpAuraIndex and the aura stat bonuses; mpAuraIndex is left alone.
     */
    public void clearAuraBonuses() {
        hpAuraIndex = -1;
        auraCritBonus = 0;
        auraDodgeBonus = 0;
        auraExtraBonus = 0;
    }

    /**
     * Raises level by one and grows stats: attack +5, defense +2, and crit and dodge +1 per level
     * below 10. From level 10, crit and dodge grow only while both stay under 40 and level % step
     * equals step - 1, where step = level / 10 + 1. Level 11 (step 2) grows, level 12 does not,
     * and level 20 (step 3) grows. hp and mp refill after recalcStats.
     */
    public void levelUp() {
        level++;
        freeSkillPoints++;
        if (Game.getVar("\u6280\u80fd\u6559\u5b66") == 0) {
            Game.screen.tutorialPending = true;
            Game.screen.messageBox.showPlainMessage(StringTable.getInstance().get((short) 191));
        }
        growthAttack += 5;
        growthDefense += 2;
        if (level < 10) {
            growthCrit++;
            growthDodge++;
        } else if (growthCrit < 40 && growthDodge < 40) {
            int step = level / 10 + 1;
            if (level % step == step - 1) {
                growthCrit++;
                growthDodge++;
            }
        }
        // recalcStats right after replaces this with level * 10 * level + level * 80 + 60, so that
        // formula is the threshold addExp sees: level 2 needs 260, not 400.
        levelExp = level * 100 * level;
        Game.screen.showHeroMark();
        recalcStats();
        hp = maxHp;
        mp = maxMp;
        lastHp = hp;
    }

    /**
     * Returns level, stats, growth values and bonus percents to their starting values, resets
     * every mission in missionIds and replaces Game.flags. Inventory, equipment, skillPoints,
     * money and hp are left as they are, though recalcStats caps hp.
     */
    public void resetAll() {
        int i = 0;
        level = 1;
        mpAuraIndex = -1;
        hpBonusPercent = 0;
        defenseBonusPercent = 0;
        extraAttackPercent = 0;
        extraPoints = 0;
        expBonusPercent = 0;
        savedIndex = -1;
        defense = 0;
        mp = 8;
        maxMp = 300;
        power = 0;
        critRate = 0;
        dodgeRate = 0;
        exp = 0;
        levelExp = 150;
        baseHpBonus = 0;
        baseMpBonus = 0;
        baseAttackBonus = 0;
        baseDefenseBonus = 0;
        baseCritBonus = 0;
        baseHitBonus = 0;
        baseDodgeBonus = 0;
        // growthCrit, growthSpeed and growthDodge are set twice; the later values, 12, 20 and 12,
        // are the ones kept.
        growthCrit = 0;
        growthSpeed = 0;
        growthDodge = 0;
        growthHp = 300;
        growthMp = 300;
        growthAttack = 25;
        growthDefense = 10;
        growthCrit = 12;
        growthSpeed = 20;
        growthDodge = 12;
        hpAuraIndex = -1;
        chargeEffect = null;
        currentAction = null;
        if (missionIds != null) {
            int length = missionIds.length;
            for (; i < length; i++) {
                MissionManager.getInstance().getMission(missionIds[i]).reset();
            }
        }
        Game.flags = new Hashtable<>();
        recalcStats();
    }

    /**
     * Order matters: applySkillBonuses first refreshes the percentages used below, and each
     * percentage applies to the running total with integer division. Only baseAttackBonus feeds
     * defense, not growthAttack: a base defense of 10 plus growth 5 is 15, and baseAttackBonus 100
     * at defenseFromAttackPercent 4 adds 4 for 19. critRate 10 with critBonusPercent 2 adds 10 * 2
     * / 100 = 0. At level 1 the threshold is 150.
     */
    public void recalcStats() {
        applySkillBonuses();
        levelExp = level * 10 * level + level * 80 + 60;
        maxHp = baseHpBonus + growthHp;
        maxMp = baseMpBonus + growthMp;
        maxHp += maxHp * hpBonusPercent / 100;
        int hpValue;
        if (hp > maxHp) {
            hpValue = maxHp;
        } else {
            hpValue = hp;
        }
        hp = hpValue;
        lastHp = hpValue;
        // hp and mp are capped to the new maxima but never raised, and lastHp follows hp.
        mp = mp > maxMp ? maxMp : mp;
        attack = baseAttackBonus + growthAttack;
        attack = attack + attack * attackBonusPercent / 100;
        defense = baseDefenseBonus + growthDefense;
        defense += baseAttackBonus * defenseFromAttackPercent / 100;
        defense += defense * defenseBonusPercent / 100;
        attack += attack * extraAttackPercent / 100;
        critRate = baseCritBonus + growthCrit + auraCritBonus;
        dodgeRate = baseDodgeBonus + growthDodge + auraDodgeBonus;
        dodgeRate += dodgeRate * dodgeBonusPercent / 100;
        critRate += critRate * critBonusPercent / 100;
    }

    /**
     * Back on his feet after the world was reset: full hp and mp, standing, with no action or
     * effect left on him.
     */
    public void respawn() {
        if (currentAction != null) {
            currentAction.undo();
            currentAction = null;
        }
        if (activeEffect != null) {
            activeEffect.release(this);
            activeEffect = null;
        }
        onPath = false;
        forcedMove = false;
        fillHp();
        fillMp();
        lastHp = hp;
        state = 2;
        refresh();
    }

    /**
     * One step of a forced move (a jump or a flight): the speed changed by bonus percent.
     */
    private void moveStep(int dir, int speed, int bonus) {
        // Example: speed 10 with bonus -20 gives 8, and with bonus 20 gives 12.
        computeStep(this, dir, speed + speed * bonus / 100);
    }

    public void fillHp() {
        hp = maxHp;
    }

    public void fillMp() {
        mp = maxMp;
    }

    /**
     * Looks up a mount only when none is held and mounting is enabled; disabling mounting drops
     * the mount.
     */
    public void updateMount() {
        if (GameState.mountEnabled && mount == null) {
            mount = world.findMount(this);
        } else if (!GameState.mountEnabled) {
            mount = null;
        }
    }
}
