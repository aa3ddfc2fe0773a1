/*
 * Item instances pair a Frame template with a per-item level, amount, durability and flat bonuses,
 * and apply the template's binary effect table to the global Game.hero. That table, and the
 * optional extraData, is a sequence of records; each record starts with a short size and a short
 * type. Each public entry point points one shared static DataReader at those bytes and sends every
 * record through a switch on its type. use applies one-time effects, applyStats adds equipment
 * effects and removeStats subtracts them, applyAll acts on another item, computeStats sums stats
 * into an array, and describe builds text. readFrom or readFields and writeTo serialize an item in
 * one fixed field order.
 */
package com.game.ui;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Item {

	/**
	 * template supplies the id, type, name and effects byte table that most methods dereference,
	 * so an item needs one before any of them is called.
	 */
	public Frame template;
	/**
	 * Holds extra effect records laid out like template.effects but without the leading count;
	 * extraEffectCount gives how many records to read.
	 */
	public byte[] extraData;
	public int amount;
	public int durability; // [0, 500]
	public short level;
	public int extraEffectCount; // Number of extra effects in extraData.
	/**
	 * Five effect type ids, kept alongside five four-byte rows in defaultParams.
	 */
	static final int[] effectIds = { 4, 5, 8, 9, 10 };
	static final byte[][] defaultParams = { { 0, 0, 0, 35 }, { 0, 0, 0, 15 }, { 0, 0, 0, 1 }, { 0, 0, 0, 1 },
			{ 0, 0, 0, 1 } };
	/**
	 * Flat bonuses that belong to this item, serialized by writeTo and added to or subtracted from
	 * the hero in applyStats and removeStats.
	 */
	int attackBonus;
	int defenseBonus;
	int critBonus;
	int dodgeBonus;
	/**
	 * When set, consumeDurability leaves durability untouched and returns true.
	 */
	static boolean keepDurability;
	static boolean autoRepair;
	// shop purchases (and wheel wins) of items 21, 30, 32, 33 and 125
	static int hpStones;
	static int mpStones;
	static int powerStones;
	static int guardStones;
	static int qiStones;
	/**
	 * One reader is shared by every instance, and each entry point calls setData on it (or
	 * replaces it) before reading, so two item operations must not interleave.
	 */
	private static DataReader reader;
	static Item EMPTY;

	/**
	 * Every constructor starts at level 1, amount 1 and the full durability of 500; this one
	 * leaves template null until readFrom or readFields sets it.
	 */
	public Item() {
		level = 1;
		amount = 1;
		durability = 500;
	}

	public Item(Frame template) {
		level = 1;
		amount = 1;
		durability = 500;
		this.template = template;
	}

	/**
	 * The template is looked up by type id through Game.getFrame.
	 */
	public Item(short typeId) {
		level = 1;
		amount = 1;
		durability = 500;
		template = Game.getFrame(typeId);
	}

	private void reduceCritRate(DataReader reader) {
		int value = reader.readInt();
		Game.hero.baseCritBonus -= value;
	}

	private void raiseCritRate(DataReader reader) {
		int value = reader.readInt();
		Game.hero.baseCritBonus += value;
	}

	private String describeCritRate(DataReader reader) {
		return "增加暴击率" + reader.readInt();
	}

	private void addHitRate(DataReader reader) {
		int value = reader.readInt();
		Game.hero.baseHitBonus += value;
	}

	private void reduceHitRate(DataReader reader) {
		int value = reader.readInt();
		Game.hero.baseHitBonus -= value;
	}

	private void raiseHitRate(DataReader reader) {
		int value = reader.readInt();
		Game.hero.baseHitBonus += value;
	}

	private String describeHitRate(DataReader reader) {
		return "增加命中率" + reader.readInt();
	}

	private void addDodgeRate(DataReader reader) {
		int value = reader.readInt();
		Game.hero.baseDodgeBonus += value;
	}

	private void reduceDodgeRate(DataReader reader) {
		int value = reader.readInt();
		Game.hero.baseDodgeBonus -= value;
	}

	/**
	 * Rage rises only while the hero has something in equipment slot 3, and the total is capped,
	 * so 90 plus 25 gives 100.
	 */
	private void raiseRage(DataReader reader) {
		int value = reader.readInt();
		Hero player = Game.hero;
		if (player.equipment[3] != null) {
			player.rage += value;
			if (player.rage >= 100) {
				player.rage = 100;
			}

		}
	}

	private String describeStrength(DataReader reader) {
		return "增加神力" + reader.readInt();
	}

	private String describeSpirit(DataReader reader) {
		return "增加灵力" + reader.readInt();
	}

	private void raiseDodgeRate(DataReader reader) {
		int value = reader.readInt();
		Game.hero.baseDodgeBonus += value;
		// The dodge base is capped at 100.
		if (Game.hero.baseDodgeBonus > 100) {
			Game.hero.baseDodgeBonus = 100;
		}
	}

	private String describeEvade(DataReader reader) {
		return "增加闪避率" + reader.readInt();
	}

	/**
	 * The value plus moveBonus goes to the animation at stateAnimations index 1, and the current
	 * animation is re-applied so the change takes effect; speedStat then grows by the value alone.
	 * reduceMoveSpeed passes the negated sum.
	 */
	private void addMoveSpeed(DataReader reader) {
		int value = reader.readInt();
		Game.hero.stateAnimations[1].adjustSpeed(Game.hero.moveBonus + value);
		Game.hero.animation.apply(Game.hero);
		Hero hero = Game.hero;
		hero.speedStat += value;
	}

	private void reduceMoveSpeed(DataReader reader) {
		int value = reader.readInt();
		Game.hero.stateAnimations[1].adjustSpeed(-value - Game.hero.moveBonus);
		Game.hero.animation.apply(Game.hero);
		Game.hero.speedStat -= value;
	}

	private String describeSpeed(DataReader reader) {
		return "增加速度" + reader.readInt();
	}

	/**
	 * A StatusEffect is parsed from the payload and stored as the hero's charge effect, replacing
	 * any earlier one.
	 */
	private void setChargeEffect(DataReader reader) {
		StatusEffect effect = new StatusEffect();
		effect.readFromReader(reader);
		Game.hero.chargeEffect = effect;
	}

	/**
	 * The effect is still parsed so the reader moves past its payload before the field is cleared.
	 */
	private void clearChargeEffect(DataReader reader) {
		StatusEffect effect = new StatusEffect();
		effect.readFromReader(reader);
		Game.hero.chargeEffect = null;
	}

	private String describeBuff(DataReader reader) {
		StatusEffect effect = new StatusEffect();
		effect.readFromReader(reader);
		return effect.describe();
	}

	/**
	 * The type 14 payload is a UTF string that is read only to move past it.
	 */
	private void skipEffect(DataReader reader) {
		reader.readUtf();
	}

	private String describeSkip(DataReader reader) {
		reader.readUtf();
		return "";
	}

	/**
	 * forEachEffect mode 0 applies, mode 1 reverts and mode 2 describes the block for the current
	 * level.
	 */
	private void applyLeveledEffects(DataReader reader) {
		forEachEffect(reader, 0);
	}

	private void revertLeveledEffects(DataReader reader) {
		forEachEffect(reader, 1);
	}

	private String describeLeveledEffects(DataReader reader) {
		return forEachEffect(reader, 2);
	}

	/**
	 * Handles equipment records for applyStats. The size short has already been read, so this
	 * reads the type and then its payload. Any type not listed throws with the template type,
	 * effect and name, so the table of an equippable item may hold only these types.
	 */
	private void applyEffect(DataReader reader) {
		short effectType = reader.readShort();
		System.out.println("effectType=" + effectType);
		switch (effectType) {
		case 4:
			addMaxHp(reader);
			break;

		case 5:
			addMaxMp(reader);
			break;

		case 6:
			addAttack(reader);
			break;

		case 7:
			addDefense(reader);
			break;

		case 8:
			addCritRate(reader);
			break;

		case 9:
			addHitRate(reader);
			break;

		case 10:
			addDodgeRate(reader);
			break;

		case 12:
			setChargeEffect(reader);
			break;

		case 13:
			addMoveSpeed(reader);
			break;

		case 15:
			applyLeveledEffects(reader);
			break;

		case 19:
			swapHeroImages(reader);
			break;

		case 22:
			addDamageReduction(reader);
			break;

		case 24:
			setHpRegen(reader);
			break;

		case 25:
			setSpecialBonus(reader);
			break;

		default:
			throw new RuntimeException("没有找到这个物品的安装效果:" + template.type + ";效果=" + effectType + ";name="
					+ new String(template.name));
		}
	}

	/**
	 * size is the record size read by the caller. With the type short already read, case 19 skips
	 * size - 2 bytes and returns null so no text is added.
	 */
	private String describeEffectOf(DataReader reader, int type, int size) {
		String text = "";
		switch (type) {
		case 0:
			text = describeHpRestore(reader);
			break;

		case 1:
			text = describeFullHp();
			break;

		case 2:
			text = describeManaRestore(reader);
			break;

		case 3:
			text = describeFullMana();
			break;

		case 4:
			text = describeMaxHp(reader);
			break;

		case 5:
			text = describeMaxMana(reader);
			break;

		case 6:
			text = describeAttack(reader);
			break;

		case 7:
			text = describeDefense(reader);
			break;

		case 8:
			text = describeCritRate(reader);
			break;

		case 9:
			text = describeHitRate(reader);
			break;

		case 10:
			text = describeEvade(reader);
			break;

		case 11:
			text = describeClearBadState();
			break;

		case 12:
			text = describeBuff(reader);
			break;

		case 13:
			text = describeSpeed(reader);
			break;

		case 14:
			text = describeSkip(reader);
			break;

		case 15:
			text = describeLeveledEffects(reader);
			break;

		case 19:
			reader.skip(size - 2);
			text = null;
			break;

		case 20:
			text = describeRevive();
			break;

		case 23:
			text = describeSpirit(reader);
			break;

		case 26:
			text = describeStrength(reader);
			break;

		case 22:
		case 24:
		case 25:
			// Damage reduction, regen and special bonus show no text, but their int is still read.
			reader.readInt();
			break;

		case 16:
		case 17:
		case 18:
		case 21:
		default:
			text = "";
			break;
		}
		return text;
	}

	/**
	 * Regen is overwritten, not added to, so two type 24 effects do not stack; clearHpRegen sets
	 * it back to 0.
	 */
	private void setHpRegen(DataReader reader) {
		int value = reader.readInt();
		Game.hero.hpRegen = value;
	}

	/**
	 * The size short of each record is read and dropped, and applyInstantEffect then reads the
	 * type and its payload.
	 */
	private void applyInstantEffectsRepeat(DataReader reader, int count) {
		for (int i = 0; i < count; i++) {
			reader.readShort();
			applyInstantEffect(reader);
		}
	}

	/**
	 * Null text from type 19 is skipped. A space follows non-empty text except for the last
	 * record, so the texts A, empty and B give "A B".
	 */
	private void appendDescriptions(DataReader reader, int count, StringBuffer buffer) {
		int last = count - 1;
		for (int i = 0; i < count; i++) {
			String text = describeEffectsRepeat(reader, reader.readShort());
			if (text != null) {
				buffer.append(text);
				if (text.length() > 0 && i != last) {
					buffer.append(" ");
				}

			}
		}
	}

	private void accumulateStatsRepeat(DataReader reader, int count, int[] stats) {
		for (int i = 0; i < count; i++) {
			accumulateEffect(reader, stats, reader.readShort());
		}
	}

	/**
	 * Only types 3 and 23 are handled here; type 3 fills the hero's MP and type 23 marks the
	 * recharge lesson as done.
	 */
	private void applyPostEffect(DataReader reader, Item target) {
		switch (reader.readShort()) {
		case 3:
			Game.hero.mp = Game.hero.maxMp;
			break;

		case 23:
			GameScreen2.rechargeLessonDone = true;
			// Adds the int payload plus hero.artifactBonus to target, capped at 500 by addDurability.
			target.addDurability(reader.readInt() + Game.hero.artifactBonus);
			break;
		}
	}

	/**
	 * The stats layout is 0 attack, 1 defense, 2 max HP, 3 max MP, 4 hit, 5 crit and 6 dodge.
	 */
	private void accumulateMaxHp(DataReader reader, int stats[]) {
		stats[2] = reader.readInt() + stats[2];
	}

	/**
	 * size is the record size; the effect type is read here and the default case skips size - 2
	 * payload bytes.
	 */
	private void accumulateEffect(DataReader reader, int[] stats, int size) {
		// For example, size 6 covers the type short plus an int payload, so an unlisted type skips
		// 4 bytes.
		switch (reader.readShort()) {
		case 4:
			accumulateMaxHp(reader, stats);
			break;

		case 5:
			accumulateMaxMp(reader, stats);
			break;

		case 6:
			accumulateAttack(reader, stats);
			break;

		case 7:
			accumulateDefense(reader, stats);
			break;

		case 8:
			accumulateCritRate(reader, stats);
			break;

		case 9:
			accumulateHitRate(reader, stats);
			break;

		case 10:
			accumulateDodgeRate(reader, stats);
			break;

		case 14:
		default:
			reader.skip(size - 2);
			break;

		case 15:
			accumulateLeveled(reader, stats);
			break;
		}
	}

	private void applyToTarget(Item target, DataReader reader, int count) {
		for (int j = 0; j < count; j++) {
			reader.readShort();
			applyPostEffect(reader, target);
		}
	}

	/**
	 * Reads the leading count of the template table and adds every record into effectRates.
	 */
	private void accumulateAll(int[] effectRates) {
		reader.setData(template.effects);
		short count = reader.readShort();
		accumulateStatsRepeat(reader, count, effectRates);
	}

	public static boolean isUsedOnGain(short itemId) {
		return itemId == 21 || itemId == 30 || itemId == 32 ||
				itemId == 33;
	}

	private void addDamageReduction(DataReader reader) {
		int value = reader.readInt();
		Game.hero.damageReduction += value;
	}

	/**
	 * Handles consumable records for use. Types 1, 3, 11 and 20 carry no payload, and an unlisted
	 * type reads nothing further. Type 11 releases the hero's active effect before clearing it, so
	 * it expects one to be present.
	 */
	private void applyInstantEffect(DataReader reader) {
		switch (reader.readShort()) {
		case 0:
			restoreHp(reader);
			break;

		case 1:
			restoreFullHp();
			break;

		case 2:
			restoreMana(reader);
			break;

		case 3:
			restoreFullMana();
			break;

		case 4:
			raiseMaxHp(reader);
			break;

		case 5:
			raiseMaxMp(reader);
			break;

		case 6:
			raiseAttack(reader);
			break;

		case 7:
			raiseDefense(reader);
			break;

		case 8:
			raiseCritRate(reader);
			break;

		case 9:
			raiseHitRate(reader);
			break;

		case 10:
			raiseDodgeRate(reader);
			break;

		case 11:
			clearBadState();
			break;

		case 14:
			skipEffect(reader);
			break;

		case 20:
			restoreHpAndMana();
			break;

		case 26:
			raiseRage(reader);
			break;
		}
	}

	/**
	 * Undoes applyEffect when an item is unequipped. Most types subtract the same payload value,
	 * types 12, 24 and 25 clear their field instead, and the listed or unknown types fall to the
	 * empty default.
	 */
	private void revertEffect(DataReader reader) {
		switch (reader.readShort()) {
		case 4:
			reduceMaxHp(reader);
			break;

		case 7:
			reduceDefense(reader);
			break;

		case 5:
			reduceMaxMp(reader);
			break;

		case 6:
			reduceAttack(reader);
			break;

		case 9:
			reduceHitRate(reader);
			break;

		case 13:
			reduceMoveSpeed(reader);
			break;

		case 15:
			revertLeveledEffects(reader);
			break;

		case 19:
			// The payload is a signed byte count of shorts, the same layout swapHeroImages reads;
			// a count of 3 skips 6 bytes.
			reader.skip(reader.readSignedByte() << 1);
			break;

		case 10:
			reduceDodgeRate(reader);
			break;

		case 8:
			reduceCritRate(reader);
			break;

		case 12:
			clearChargeEffect(reader);
			break;

		case 22:
			reduceDamageReduction(reader);
			break;

		case 25:
			clearSpecialBonus(reader);
			break;

		case 24:
			clearHpRegen(reader);
			break;

		case 14:
		case 17:
		case 18:
		case 21:
		case 23:
		case 26:
		case 29:
		case 30:
		case 31:
		case 127:
		default:
			break;
		}
	}

	private void reduceDamageReduction(DataReader reader) {
		int value = reader.readInt();
		Game.hero.damageReduction -= value;
	}

	/**
	 * The payload int is read only to advance the reader.
	 */
	private void clearHpRegen(DataReader reader) {
		reader.readInt();
		Game.hero.hpRegen = 0;
	}

	private void applyEffectsRepeat(DataReader reader, int count) {
		for (int i = 0; i < count; i++) {
			reader.readShort();
			applyEffect(reader);
		}
	}

	private void accumulateMaxMp(DataReader reader, int stats[]) {
		stats[3] = reader.readInt() + stats[3];
	}

	/**
	 * Id 127 is also the id that use fills rage for and that isUsableType excludes.
	 */
	public static boolean isAutoPotion(short itemId) {
		return itemId == 17 || itemId == 19 || itemId == 18 ||
				itemId == 20 || itemId == 127;
	}

	private void setSpecialBonus(DataReader reader) {
		int value = reader.readInt();
		Game.hero.specialBonus = value;
	}

	private void revertEffectsRepeat(DataReader reader, int count) {
		for (int i = 0; i < count; i++) {
			reader.readShort();
			revertEffect(reader);
		}
	}

	private void accumulateAttack(DataReader reader, int stats[]) {
		stats[0] = reader.readInt() + stats[0];
	}

	/**
	 * The stackable types are the potion types of isPotionType plus type 7.
	 */
	public static boolean isStackableType(int typeValue) {
		return typeValue == 0 || typeValue == 8 || typeValue == 9 ||
				typeValue == 7;
	}

	private String describeEffectsRepeat(DataReader reader, int size) {
		// The size read by the caller is passed through and the type is read here, so the argument
		// order flips.
		return describeEffectOf(reader, reader.readShort(), size);
	}

	private void clearSpecialBonus(DataReader reader) {
		reader.readInt();
		Game.hero.specialBonus = 0;
	}

	private void accumulateDefense(DataReader reader, int stats[]) {
		stats[1] = reader.readInt() + stats[1];
	}

	public static boolean isPotionType(int typeValue) {
		return typeValue == 0 || typeValue == 8 ||
				typeValue == 9;
	}

	/**
	 * Levels 1 to 3 each map to a fixed value; any other level, including 0, returns 0xffffff.
	 */
	static int colorForLevel(int level) {
		int color = 0xffffff;
		switch (level) {
		case 1:
			color = 65280;
			break;

		case 2:
			color = 255;
			break;

		case 3:
			color = 0xff00ff;
			break;

		default:
			break;
		}
		return color;
	}

	/**
	 * The block starts with a byte level count and then holds one block per level, each led by a
	 * short that gives its remaining length. lv is clamped to that count. With level 3 and count
	 * 5, the first loop skips blocks 1 and 2, block 3 is processed, and the last loop skips blocks
	 * 4 and 5, which leaves the reader at the next record.
	 */
	private String forEachEffect(DataReader reader, int mode) {
		int lv = level;
		byte count = reader.readByte();
		if (lv >= count) {
			lv = count;
		}
		// Skip the blocks of the lower levels
		for (int i = 1; i < lv; i++) {
			reader.skip(reader.readShort());
		}

		// The length short of the chosen block and four header fields are read and discarded; only
		// the effect count after them is used.
		reader.readShort();
		reader.readByte();
		reader.readShort();
		reader.readByte();
		byte effectCount = reader.readByte();
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < effectCount; i++) {
			// In modes 0 and 1 the record size is read and discarded; mode 2 passes it on for
			// size-based skips.
			short size = reader.readShort();
			switch (mode) {
			case 0:
				applyEffect(reader);
				break;

			case 1:
				revertEffect(reader);
				break;

			case 2:
				String text = describeEffectsRepeat(reader, size);
				if (text != null) {
					buffer.append(text);
					if (i != effectCount - 1) {
						buffer.append(" ");
					}

				}
				break;
			}
		}

		// Skip the blocks of the higher levels
		for (; lv < count; lv++) {
			reader.skip(reader.readShort());
		}

		return buffer.toString();
	}

	/**
	 * Images are replaced from the end of hero.images backwards, so with 10 images and a count of
	 * 2 the ids go into slots 9 and 8. The imageIds of the hero frames are updated in step, and
	 * each old image is released only after its replacement is loaded.
	 */
	private void swapHeroImages(DataReader reader) {
		byte count = reader.readByte();
		Hero player = Game.hero;
		int last = player.images.length - 1;
		Assets assets = Assets.getInstance();
		Frames heroFrames = (Frames) (Registry.getInstance()).table.get(Registry.HERO_KIND);
		for (int i = 0; i < count; i++) {
			short id = reader.readShort();
			javax.microedition.lcdui.Image old = player.images[last - i];
			player.images[last - i] = assets.loadImage(id);
			heroFrames.imageIds[last - i] = id;
			assets.release(old);
		}
	}

	private void accumulateCritRate(DataReader reader, int stats[]) {
		stats[5] = reader.readInt() + stats[5];
	}

	private void restoreHp(DataReader reader) {
		int value = reader.readInt();
		Game.hero.addHp(value);
	}

	private void accumulateHitRate(DataReader reader, int stats[]) {
		stats[4] = reader.readInt() + stats[4];
	}

	private String describeHpRestore(DataReader reader) {
		return "补充生命:" + reader.readInt();
	}

	private void accumulateDodgeRate(DataReader reader, int stats[]) {
		stats[6] = reader.readInt() + stats[6];
	}

	private void restoreMana(DataReader reader) {
		int value = reader.readInt();
		Game.hero.addMp(value);
	}

	/**
	 * Walks the blocks the same way forEachEffect does but feeds accumulateEffect, so computeStats
	 * picks up the values for the requested level.
	 */
	private void accumulateLeveled(DataReader reader, int[] stats) {
		int level = this.level;
		byte count = reader.readByte();
		if (level >= count) {
			level = count;
		}
		for (int i = 1; i < level; i++) {
			reader.skip(reader.readShort());
		}

		reader.readShort();
		reader.readByte();
		reader.readShort();
		reader.readByte();
		byte effectCount = reader.readByte();
		for (int j = 0; j < effectCount; j++) {
			int size = reader.readShort();
			accumulateEffect(reader, stats, size);
		}

		for (; level < count; level++) {
			reader.skip(reader.readShort());
		}

	}

	private String describeManaRestore(DataReader reader) {
		return "补充内力" + reader.readInt();
	}

	private void addMaxHp(DataReader reader) {
		int value = reader.readInt();
		Game.hero.baseHpBonus += value;
	}

	private void restoreFullHp() {
		Game.hero.fillHp();
	}

	private void reduceMaxHp(DataReader reader) {
		int value = reader.readInt();
		Game.hero.baseHpBonus -= value;
	}

	private String describeFullHp() {
		return "补满生命";
	}

	private void raiseMaxHp(DataReader reader) {
		int value = reader.readInt();
		Game.hero.baseHpBonus += value;
	}

	private String describeMaxHp(DataReader reader) {
		return "增加生命上限" + reader.readInt();
	}

	private void restoreFullMana() {
		Game.hero.fillMp();
	}

	private String describeFullMana() {
		return "补满内力";
	}

	private void addMaxMp(DataReader reader) {
		int value = reader.readInt();
		Game.hero.baseMpBonus += value;
	}

	private void clearBadState() {
		Game.hero.activeEffect.release(Game.hero);
		Game.hero.activeEffect = null;
	}

	private void reduceMaxMp(DataReader reader) {
		int value = reader.readInt();
		Game.hero.baseMpBonus -= value;
	}

	private String describeClearBadState() {
		return "清除主角不良状态";
	}

	private void raiseMaxMp(DataReader reader) {
		int value = reader.readInt();
		Game.hero.baseMpBonus += value;
	}

	private String describeMaxMana(DataReader reader) {
		return "增加内力上限" + reader.readInt();
	}

	/**
	 * Adds the full max HP and max MP through addHp and addMp.
	 */
	private void restoreHpAndMana() {
		Game.hero.addHp(Game.hero.maxHp);
		Game.hero.addMp(Game.hero.maxMp);
	}

	private String describeRevive() {
		return "复活主角";
	}

	private void addAttack(DataReader reader) {
		int value = reader.readInt();
		Game.hero.baseAttackBonus += value;
	}

	private void reduceAttack(DataReader reader) {
		int value = reader.readInt();
		Game.hero.baseAttackBonus -= value;
	}

	private void raiseAttack(DataReader reader) {
		int value = reader.readInt();
		Game.hero.baseAttackBonus += value;
	}

	private String describeAttack(DataReader reader) {
		return "攻击力" + reader.readInt();
	}

	private void addDefense(DataReader reader) {
		int value = reader.readInt();
		Game.hero.baseDefenseBonus += value;
	}

	private void reduceDefense(DataReader reader) {
		int value = reader.readInt();
		Game.hero.baseDefenseBonus -= value;
	}

	private void raiseDefense(DataReader reader) {
		int value = reader.readInt();
		Game.hero.baseDefenseBonus += value;
	}

	private String describeDefense(DataReader reader) {
		return "防御力" + reader.readInt();
	}

	private void addCritRate(DataReader reader) {
		int value = reader.readInt();
		Game.hero.baseCritBonus += value;
	}

	/**
	 * Only the upper bound is enforced, so 480 plus 50 gives 500.
	 */
	public void addDurability(int value) {
		durability += value;
		if (durability >= 500) {
			durability = 500;
		}
	}

	/**
	 * Runs the post-effect records of this item's template and extra data against target, for
	 * example to add durability to it.
	 */
	public void applyAll(Item target) {
		reader.setData(template.effects);
		short count = reader.readShort();
		applyToTarget(target, reader, count);
		if (extraEffectCount > 0) {
			reader.setData(extraData);
			applyToTarget(target, reader, extraEffectCount);
		}
	}

	/**
	 * Reads the type id first, then the remaining fields through readFields.
	 */
	public void readFrom(DataInputStream stream) throws IOException {
		short typeId = stream.readShort();
		readFields(stream, typeId);
	}

	public void readFields(DataInputStream stream, short typeId) throws IOException {
		// Field order must match writeTo exactly, including dodgeBonus before critBonus. extraEffectCount
		// is not read here and keeps its current value.
		template = Game.getFrame(typeId);
		level = stream.readShort();
		amount = stream.readInt();
		if (stream.readBoolean()) {
			// extraData is replaced only when the flag is set; otherwise it keeps its previous
			// contents.
			extraData = new byte[stream.readShort()];
			stream.readFully(extraData);
		}
		durability = stream.readShort();
		attackBonus = stream.readShort();
		dodgeBonus = stream.readShort();
		critBonus = stream.readShort();
		defenseBonus = stream.readShort();
	}

	/**
	 * Writes the template id, level and amount, then an extra-data flag with length-prefixed
	 * bytes, then five shorts. Durability fits a short because it stays within 0 to 500.
	 */
	public void writeTo(DataOutputStream stream) throws IOException {
		stream.writeShort(template.id);
		stream.writeShort(level);
		stream.writeInt(amount);
		if (extraData != null) {
			stream.writeBoolean(true);
			stream.writeShort(extraData.length);
			stream.write(extraData);
		} else {
			stream.writeBoolean(false);
		}
		stream.writeShort(durability);
		stream.writeShort(attackBonus);
		stream.writeShort(dodgeBonus);
		stream.writeShort(critBonus);
		stream.writeShort(defenseBonus);
	}

	/**
	 * Each call costs 15 unless keepDurability is set. From 20 durability drops to 5 and the call
	 * returns true, and from exactly 15 it reaches 0 and still returns true. From 10 it would
	 * reach -5, so it is set to 0 and the call returns false.
	 */
	public boolean consumeDurability() {
		boolean ok = true;
		if (!keepDurability) {
			durability -= 15;
			if (durability < 0) {
				durability = 0;
				ok = false;
			}
		}
		return ok;
	}

	public short getTemplateId() {
		return template.id;
	}

	/**
	 * level is swapped to newLevel so leveled blocks read that level's values, then restored
	 * afterwards. The result uses the seven-slot layout of the accumulate methods.
	 */
	public int[] computeStats(int newLevel) {
		short savedLevel = level;
		level = (short) newLevel;
		int[] stats = new int[7];
		accumulateAll(stats);
		if (extraEffectCount > 0) {
			reader.setData(extraData);
			accumulateStatsRepeat(reader, extraEffectCount, stats);
		}
		level = savedLevel;
		return stats;
	}

	public int getType() {
		return template.type;
	}

	/**
	 * The old max HP and MP are captured before any effect runs and compared after recalcStats,
	 * because one-time effects change only the base bonuses until the stats are recalculated.
	 */
	public void use() {
		Hero hero = Game.hero;
		int oldMaxHp = hero.maxHp;
		int oldMaxMp = hero.maxMp;
		reader.setData(template.effects);
		short count = reader.readShort();
		applyInstantEffectsRepeat(reader, count);
		if (extraEffectCount > 0) {
			reader.setData(extraData);
			applyInstantEffectsRepeat(reader, extraEffectCount);
		}
		hero.recalcStats();
		if (template.id == 21) {
			Game.screen.setScrollRangeX(oldMaxHp, hero.maxHp);
		}
		if (template.id == 30) {
			Game.screen.setScrollRangeY(oldMaxMp, hero.maxMp);
		}
		if (template.id == 127) {
			Game.hero.fillRage();
		}
	}

	/**
	 * Template effects are applied first and the item's own flat bonuses after them; crit and
	 * dodge are capped at 100 once added.
	 */
	public void applyStats() {
		reader.setData(template.effects);
		short count = reader.readShort();
		applyEffectsRepeat(reader, count);
		if (extraEffectCount > 0) {
			reader.setData(extraData);
			applyEffectsRepeat(reader, extraEffectCount);
		}
		Hero hero = Game.hero;
		hero.baseAttackBonus += attackBonus;
		hero.baseDefenseBonus += defenseBonus;
		hero.baseCritBonus += critBonus;
		// The crit and dodge bonuses are capped at 100 here and floored at 0 in removeStats.
		if (hero.baseCritBonus > 100) {
			hero.baseCritBonus = 100;
		}
		hero.baseDodgeBonus += dodgeBonus;
		if (hero.baseDodgeBonus > 100) {
			hero.baseDodgeBonus = 100;
		}
		// For template 120, damage reduction is set outright to 30 and the aura flag raised only
		// while the hero has MP and the item has durability; otherwise both are cleared.
		if (template.id == 120) {
			if (hero.mp > 0 && durability > 0) {
				Game.hero.damageReduction = 30;
				hero.auraActive = true;
			} else {
				Game.hero.damageReduction = 0;
				hero.auraActive = false;
			}
		}
		// Items of type 3 also refresh the health bar.
		if (getType() == 3) {
			Game.screen.updateHealthBar();
		}
	}

	public boolean isStackable() {
		return isStackableType(template.type);
	}

	/**
	 * Potion types count as usable except for template 127.
	 */
	public boolean isUsableType() {
		return isPotionType(template.type) && template.id != 127;
	}

	/**
	 * Scans the top-level records and skips each non-15 record by its size minus the type short.
	 * On the first type 15 block, level is compared with the block's level count: level 2 with 3
	 * levels gives true, and level 3 gives false. With no type 15 record the result is false.
	 */
	public boolean canLevelUp() {
		boolean result = false;
		reader.setData(template.effects);
		short count = reader.readShort();
		int i = 0;
		while (i < count) {
			int size = reader.readShort();
			if (reader.readShort() != 15) {
				reader.skip(size - 2);
				i++;
			} else {
				// Type 15 is a leveled effect block starting with its level count
				byte levels = reader.readByte();
				if (level < levels) {
					result = true;
				}
				break;
			}
		}
		return result;
	}

	/**
	 * Subtracts what applyStats added, then floors crit and dodge at 0.
	 */
	public void removeStats() {
		reader.setData(template.effects);
		short count = reader.readShort();
		revertEffectsRepeat(reader, count);
		if (extraEffectCount > 0) {
			// The shared reader field is replaced by a new DataReader over extraData; later entry
			// points still call setData on whatever reader the field holds.
			reader = new DataReader(extraData);
			revertEffectsRepeat(reader, extraEffectCount);
		}
		Hero hero = Game.hero;
		hero.baseAttackBonus -= attackBonus;
		hero.baseDefenseBonus -= defenseBonus;
		hero.baseCritBonus -= critBonus;
		if (hero.baseCritBonus < 0) {
			hero.baseCritBonus = 0;
		}
		hero.baseDodgeBonus -= dodgeBonus;
		if (hero.baseDodgeBonus < 0) {
			hero.baseDodgeBonus = 0;
		}
		if (template.id == 120) {
			hero.auraActive = false;
			Game.hero.damageReduction = 0;
		}
	}

	/**
	 * The template texts and the extra-data texts are joined by a single space.
	 */
	public String describe() {
		reader.setData(template.effects);
		StringBuffer buffer = new StringBuffer();
		short count = reader.readShort();
		appendDescriptions(reader, count, buffer);
		if (extraEffectCount > 0) {
			buffer.append(' ');
			reader = new DataReader(extraData);
			appendDescriptions(reader, extraEffectCount, buffer);
		}
		return buffer.toString();
	}

	static {
		// The shared reader is built before EMPTY, so it exists before any Item is created.
		reader = new DataReader();
		EMPTY = new Item();
	}
}
