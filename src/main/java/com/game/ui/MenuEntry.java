package com.game.ui;

public class MenuEntry extends BaseSprite {
	public RoleData target;

	ScriptPlayer selectedIcon;
	ScriptPlayer normalIcon;

	public MenuEntry(String label, int x, int y) {
		this.label = label;
		this.x = x;
		this.y = y;
	}

	public void onPointer(int i, int j) {

		Platform.menuHandler.handlePointer(this,i, j);

	}

	/**
	 * 设置两种模式下使用的图标。
	 * @param selected 模式为 2 时的图标
	 * @param normal 其他模式下的图标
	 */
	public void setIcons(ScriptPlayer selected, ScriptPlayer normal) {
		this.selectedIcon = selected;
		this.normalIcon=normal;

	}

	@Override
	public void paintItem(javax.microedition.lcdui.Graphics g,int dx,int dy) {
		// Nothing is painted while the game screen's second dialog is open.
		if (Platform.gameScreen != null && Platform.gameScreen.dialogOpen2) {
			return;
		}


		drawBase(g,dx,dy);


	}

	@Override
	public void refresh() {
		// Mode 2 shows the target's per-index value. Every other mode shows its defense.
		if (this.mode == 2) {
			this.value=target.getValue(index);
		}else {
			this.value=target.defense;

		}
		update();
	}

	public ScriptPlayer getIcon() {

		return this.mode==2?this.selectedIcon:this.normalIcon;
	}

	public boolean isActive() {
		// An entry in mode 2 counts as inactive.
		return this.mode!=2;
	}

}
