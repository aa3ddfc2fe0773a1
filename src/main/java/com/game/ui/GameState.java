package com.game.ui;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The world of the current map: its NPCs and monsters, treasure boxes and walking sprites, the
 * boss in slot 0, and the templates they are made from, found by name or id.
 */
public class GameState {
	private static GameState instance;
	/** Set by the world reset of a script; true when the hero respawns. */
	static boolean restarting;
	static boolean locked;
	/** While set, the hero and the monsters get a companion / a route to follow. */
	static boolean mountEnabled;
	static boolean routingEnabled;

	/** Every NPC and monster registered by name; npcs holds the same in the same order. */
	Vector npcList;
	Monster[] npcs;
	/** The monsters taking part in the world (shown at least once); monsters holds the same. */
	Vector monsterList;
	Monster[] monsters;
	/** Treasure boxes. */
	Vector boxes;
	/** Walking sprites (drops, shots). */
	Vector sprites;
	/** Slot 0 holds the boss while one is on the map. */
	Monster[] bossSlots;
	boolean targetLocked;
	boolean captureReady;
	/** Scratch rectangle for drawing monster icons. */
	Rect iconBox;
	/** Scratch rectangles for the hit checks. */
	private Rect heroBox = new Rect();
	private Rect monsterBox = new Rect();
	boolean suspended;
	/** Templates (Role) by id, item data by id, box data by file. */
	private Hashtable templatesById;
	private Hashtable items;
	private Hashtable roleData;

	private GameState() {
		this.npcList = new Vector();
		this.npcs = new Monster[0];
		this.monsterList = new Vector();
		this.monsters = new Monster[0];
		this.boxes = new Vector();
		this.sprites = new Vector();
		this.bossSlots = new Monster[1];
		this.iconBox = new Rect();
		this.templatesById = new Hashtable();
		this.items = new Hashtable();
		this.roleData = new Hashtable();
	}

	public static GameState getInstance() {
		if (instance == null) {
			instance = new GameState();
		}
		return instance;
	}

	/** Makes sure the world and its template tables exist before a role file is read. */
	static void prepare() {
		getInstance();
	}

	/** A script reference as written by writeScript: a presence flag, then the script's name. */
	static ScriptPlayer readScript(DataInputStream in) throws IOException {
		if (!in.readBoolean()) {
			return null;
		}
		return new ScriptPlayer(in.readUTF());
	}

	static void writeScript(DataOutputStream out, ScriptPlayer script) throws IOException {
		out.writeBoolean(script != null);
		if (script != null) {
			out.writeUTF(script.scriptName);
		}
	}

	/** The id in a data file name: "role15.dat" gives 15. */
	static int lookupId(String file) {
		return Integer.parseInt(file.substring(4, file.indexOf(".")));
	}

	/** Opens "/role/<name>"; null when there is no such file. */
	DataInputStream openStream(String name) {
		return DrawUtil.openStream("/role/" + name);
	}

	// ---- templates ----

	/** A new template for the NPC template name (Role.getNpcTemplate reads the table). */
	Role getNpcTemplate(String name) {
		return Role.getNpcTemplate(name);
	}

	/**
	 * The template with this id: the role file "/role/<id>", read once; its id is what
	 * Monster.save writes.
	 */
	Role loadTemplate(short id) {
		Short key = new Short(id);
		Role role = (Role) this.templatesById.get(key);
		if (role == null) {
			role = new Role();
			role.templateId = id;
			role.roleFile = String.valueOf(id);
			role.loadRole(role.roleFile);
			this.templatesById.put(key, role);
		}
		return role;
	}

	/** The data of walking sprite id, read once from "role<id>.dat". */
	ItemData getItem(short id) {
		Short key = new Short(id);
		ItemData data = (ItemData) this.items.get(key);
		if (data == null) {
			data = new ItemData();
			data.load("role" + id + ".dat");
			this.items.put(key, data);
		}
		return data;
	}

	/** The data of a box's role file, read once. */
	RoleData findRoleData(String file) {
		RoleData data = (RoleData) this.roleData.get(file);
		if (data == null) {
			data = new RoleData();
			data.load(file);
			this.roleData.put(file, data);
		}
		return data;
	}

	// ---- the actors ----

	/** The NPC or monster of this name, null when there is none. */
	Monster findNpc(String name) {
		int size = this.npcList.size();
		for (int i = 0; i < size; i++) {
			if (this.npcs[i].name.equals(name)) {
				return this.npcs[i];
			}
		}
		return null;
	}

	MenuEntry findBox(String name) {
		int size = this.boxes.size();
		for (int i = 0; i < size; i++) {
			MenuEntry box = (MenuEntry) this.boxes.elementAt(i);
			if (box.name.equals(name)) {
				return box;
			}
		}
		return null;
	}

	/** Registers an NPC by its name; it takes part in the world once activated. */
	void registerNpc(Monster monster) {
		if (!this.npcList.contains(monster)) {
			this.npcList.addElement(monster);
			this.npcs = toArray(this.npcList);
		}
	}

	/** The NPC takes part in the world; a boss takes slot 0. */
	void activateNpc(Monster monster) {
		monster.present = true;
		if (!this.monsterList.contains(monster)) {
			this.monsterList.addElement(monster);
			this.monsters = toArray(this.monsterList);
		}
		if (monster.template != null && monster.template.solid) {
			this.bossSlots[0] = monster;
		}
	}

	/** A spawned monster: registered and active at once. */
	void addMonster(Monster monster) {
		// the spawner puts it in a layer at once
		monster.visible = true;
		this.registerNpc(monster);
		this.activateNpc(monster);
	}

	void removeNpc(Monster monster) {
		if (this.npcList.removeElement(monster)) {
			this.npcs = toArray(this.npcList);
		}
		if (this.monsterList.removeElement(monster)) {
			this.monsters = toArray(this.monsterList);
		}
		if (this.bossSlots[0] == monster) {
			this.bossSlots[0] = null;
		}
	}

	void addBox(MenuEntry box) {
		this.boxes.addElement(box);
	}

	void removeBox(MenuEntry box) {
		this.boxes.removeElement(box);
	}

	void addSprite(WalkSprite sprite) {
		this.sprites.addElement(sprite);
	}

	private static Monster[] toArray(Vector list) {
		Monster[] array = new Monster[list.size()];
		list.copyInto(array);
		return array;
	}

	// ---- movement ----

	/**
	 * True when no other visible actor (the hero, an NPC or monster, a box) stands on the 16-pixel
	 * tile of the point (x, y). sprite is the one that moves, or null.
	 */
	boolean canEnter(BaseSprite sprite, int x, int y) {
		int tx = x >> 4;
		int ty = y >> 4;
		Hero hero = Game.hero;
		if (hero != null && hero != sprite && hero.visible && onTile(hero, tx, ty)) {
			return false;
		}
		int size = this.npcList.size();
		for (int i = 0; i < size; i++) {
			Monster monster = this.npcs[i];
			if (monster != sprite && monster.visible && onTile(monster, tx, ty)) {
				return false;
			}
		}
		size = this.boxes.size();
		for (int i = 0; i < size; i++) {
			MenuEntry box = (MenuEntry) this.boxes.elementAt(i);
			if (box != sprite && box.visible && onTile(box, tx, ty)) {
				return false;
			}
		}
		return true;
	}

	private static boolean onTile(BaseSprite sprite, int tx, int ty) {
		return sprite.posX >> 4 == tx && sprite.posY >> 4 == ty;
	}

	/** The actor that sprite follows: the hero for a monster, the boss for the hero. */
	BaseSprite findMount(BaseSprite sprite) {
		return sprite == Game.hero ? this.bossSlots[0] : Game.hero;
	}

	// ---- interaction ----

	/** The talk script (slot 0) of the NPC on the tile the hero faces, started from its beginning. */
	ScriptPlayer facingTalkScript() {
		Hero hero = Game.hero;
		int size = this.npcList.size();
		for (int i = 0; i < size; i++) {
			Monster monster = this.npcs[i];
			ScriptPlayer script = monster.getScript(0);
			if (monster.visible && script != null && facing(hero, monster)) {
				script.reset();
				return script;
			}
		}
		return null;
	}

	/** The active box on the tile the hero faces. */
	MenuEntry facingBox() {
		Hero hero = Game.hero;
		int size = this.boxes.size();
		for (int i = 0; i < size; i++) {
			MenuEntry box = (MenuEntry) this.boxes.elementAt(i);
			if (box.visible && box.isActive() && facing(hero, box)) {
				return box;
			}
		}
		return null;
	}

	private static boolean facing(BaseSprite hero, BaseSprite other) {
		int tx = hero.posX >> 4;
		int ty = hero.posY >> 4;
		switch (hero.direction) {
			case 0:
				ty--;
				break;
			case 1:
				ty++;
				break;
			case 2:
				tx--;
				break;
			case 3:
				tx++;
				break;
			default:
				break;
		}
		return onTile(other, tx, ty);
	}

	/** The boss has fallen at BOSSX/BOSSY: its slot is freed. */
	void triggerBossEvent() {
		this.bossSlots[0] = null;
	}

	// ---- per frame ----

	void suspend() {
		this.suspended = true;
	}

	void resume() {
		this.suspended = false;
	}

	/**
	 * One frame of the world: the monsters act unless suspended, every animation of the three
	 * layers steps, then the sprites move.
	 */
	void update() {
		// the clock of the world (monster waits, invincibility, effects); the battle mini-game
		// keeps it going while it runs
		GameCanvas.frameCount++;
		if (!this.suspended) {
			// removeNpc replaces the array, so the loop keeps the one it started with
			Monster[] list = this.monsters;
			for (int i = 0; i < list.length; i++) {
				Monster monster = list[i];
				if (monster.visible) {
					monster.updateAi();
					// A fallen monster has given its rewards and run its script: it leaves the world.
					if (monster.isSleeping()) {
						monster.hide();
						monster.visible = false;
						this.removeNpc(monster);
					}
				}
			}
			this.checkHits();
		}
		Game.lowerLayer.updateAll();
		Game.actorLayer.updateAll();
		Game.upperLayer.updateAll();
		this.animate();
	}

	/**
	 * The blows of this frame, before the animations step on. The hero's attack lands once per
	 * attack step, on its last tick, on every hostile monster its hit box reaches; a striking
	 * monster's attack lands once on the hero when its hit box reaches him, and so does a
	 * monster's shot. Hit boxes are the frames' layer rectangles, as in the battle mini-game.
	 */
	void checkHits() {
		Hero hero = Game.hero;
		if (hero == null || !hero.visible || hero.frames == null) {
			return;
		}
		hero.getLayerRect(this.heroBox);
		this.heroBox.offset(hero.posX, hero.posY);
		boolean heroStrikes = hero.state == 0 && hero.isLastFrame();
		Monster[] list = this.monsters;
		for (int i = 0; i < list.length; i++) {
			Monster monster = list[i];
			if (!monster.fixed || !monster.visible || !monster.present || monster.frames == null) {
				continue;
			}
			monster.getLayerRect(this.monsterBox);
			this.monsterBox.offset(monster.posX, monster.posY);
			if (!this.heroBox.intersects(this.monsterBox)) {
				continue;
			}
			if (heroStrikes) {
				monster.onAttacked(hero, false);
			}
			if (monster.striking) {
				monster.striking = false;
				hero.onHitByMonster(monster);
			}
		}
		// A straight shot hurts the hero where it reaches him (onHitBy lets a non-piercing one
		// hit once); a homing one hits on arrival by itself, and a script's own sprites and the
		// hero's auras hurt no one.
		for (int i = this.sprites.size() - 1; i >= 0; i--) {
			WalkSprite sprite = (WalkSprite) this.sprites.elementAt(i);
			if (!sprite.active || sprite.ownerScript != null || sprite.source == null || sprite.config.multiUse
					|| sprite.frames == null) {
				continue;
			}
			sprite.getLayerRect(this.monsterBox);
			this.monsterBox.offset(sprite.posX, sprite.posY);
			if (this.heroBox.intersects(this.monsterBox)) {
				hero.onHitBy(sprite);
			}
		}
	}

	/** The walking sprites move on, also while the world stands still. */
	void animate() {
		for (int i = this.sprites.size() - 1; i >= 0; i--) {
			((WalkSprite) this.sprites.elementAt(i)).updateAi();
		}
	}

	/** Drops the walking sprites that have finished. */
	void dropFinishedSprites() {
		for (int i = this.sprites.size() - 1; i >= 0; i--) {
			WalkSprite sprite = (WalkSprite) this.sprites.elementAt(i);
			if (!sprite.active) {
				this.sprites.removeElementAt(i);
				Game.upperLayer.remove(sprite);
			}
		}
	}

	/** Frees the boss slot once its boss is no longer shown. */
	void freeHiddenBossSlot() {
		if (this.bossSlots[0] != null && !this.bossSlots[0].visible) {
			this.bossSlots[0] = null;
		}
	}

	/** A monster locks on the hero anew every frame. */
	void clearTargetLock() {
		this.targetLocked = false;
	}

	// ---- clearing ----

	/** The world reset between maps: every NPC, box and sprite leaves its layer and the world. */
	void clear() {
		int size = this.npcList.size();
		for (int i = 0; i < size; i++) {
			Monster monster = this.npcs[i];
			Game.lowerLayer.remove(monster);
			Game.actorLayer.remove(monster);
			Game.upperLayer.remove(monster);
			monster.releaseTemplate();
		}
		size = this.boxes.size();
		for (int i = 0; i < size; i++) {
			MenuEntry box = (MenuEntry) this.boxes.elementAt(i);
			Game.actorLayer.remove(box);
			box.releaseTemplate();
		}
		size = this.sprites.size();
		for (int i = 0; i < size; i++) {
			Game.upperLayer.remove((WalkSprite) this.sprites.elementAt(i));
		}
		this.clearMonsters();
		this.clearNpcs();
		this.clearBoxes();
		this.clearSprites();
		this.reset();
	}

	void clearMonsters() {
		this.monsterList.removeAllElements();
		this.monsters = new Monster[0];
	}

	void clearNpcs() {
		this.npcList.removeAllElements();
		this.npcs = new Monster[0];
	}

	void clearBoxes() {
		this.boxes.removeAllElements();
	}

	void clearSprites() {
		this.sprites.removeAllElements();
	}

	void reset() {
		this.bossSlots[0] = null;
		this.targetLocked = false;
		this.captureReady = false;
		this.suspended = false;
	}
}
