/*
 * Loads a character's stats from a data stream and exposes them by code. load skips a short
 * header, then takes kind and the first four values of row 0 from one record, and defense from an
 * optional second record. getValue maps 0 to 3 onto level, hp, mp and attack, and any other code
 * falls back to hp. Exceptions are printed, leaving the fields read so far set.
 */
package com.game.ui;

import java.io.DataInputStream;

/**
 * 人物数据信息.
 * 
 * 
 */
public class RoleData {

	/**
	 * 数据文件名 (a saved box names its data by it).
	 */
	String file;

	/**
	 * 人物等级. 
	 */
	short level;
	/**
	 * 人物魔法力. 
	 */
	short mp;
	/**
	 * 人物生命力. 
	 */
	short hp;
	/**
	 * 攻击力. 
	 */
	short attack;
	
	/**
	 * 防御力. 
	 */
	short defense;
	
	/**
	 * 人物类型. 
	 */
	short kind;
	
	int count;

	public short getValue(int type) {
		switch (type) {
		case 0:
			return level;
		case 1:
			return hp;
		case 2:
			return mp;
		case 3:
			return attack;
		default:
			return hp;
		}
	}

	void load(String roleFile) {
		this.file = roleFile;
		try {
			DataInputStream dis = GameState.getInstance().openStream(
					roleFile);
			if (dis == null) {
				System.out
						.println("打开文件为空roleFile:#" + roleFile + "#");
			}
			dis.readShort(); // 跳过文件头
			DataRecord record = (DataRecord) Animation.read(dis);
			this.kind = record.kind; //读取人物（或怪物）类型
			
			Registry.getInstance().retain(kind);
			
			this.level = record.valueAt(0, 0); // 读取人物等级
			this.hp = record.valueAt(0, 1); // 读取人物hp
			this.mp = record.valueAt(0, 2); // 读取人物mp
			this.attack = record.valueAt(0, 3); // 读取人物attack
			
			record = (DataRecord) Animation.read(dis);
			
			if (record != null) {
				this.defense = record.valueAt(0, 0); // 读取防御力
			}

			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
