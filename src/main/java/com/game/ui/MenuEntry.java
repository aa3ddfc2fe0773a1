package com.game.ui;

public class MenuEntry extends BaseSprite {
	public RoleData boxData;

	ScriptPlayer mode2Script;
	ScriptPlayer normalScript;

	public MenuEntry(String label, int x, int y) {
		this.name = label;
		this.posX = x;
		this.posY = y;
	}

	/**
	 * 设置两种模式下使用的图标。
	 * @param selected 模式为 2 时的图标
	 * @param normal 其他模式下的图标
	 */
	public void setScripts(ScriptPlayer selected, ScriptPlayer normal) {
		this.mode2Script = selected;
		this.normalScript=normal;

	}

	@Override
	public void drawIfVisible(javax.microedition.lcdui.Graphics g,int dx,int dy) {
		// Nothing is painted while the game screen's scene is frozen.
		if (Game.screen != null && Game.screen.sceneFrozen) {
			return;
		}


		drawSprite(g,dx,dy);


	}

	@Override
	public void refresh() {
		// Mode 2 shows the box data's per-index value. Every other mode shows its defense.
		if (this.state == 2) {
			this.sequence=boxData.getValue(direction);
		}else {
			this.sequence=boxData.defense;

		}
		// The new sequence starts from its first frame.
		reset();
	}

	public ScriptPlayer getScript() {

		return this.state==2?this.mode2Script:this.normalScript;
	}

	public boolean isActive() {
		// An entry in mode 2 counts as inactive.
		return this.state!=2;
	}

}
