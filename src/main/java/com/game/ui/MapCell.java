/*
 * Models one square of a pipe puzzle grid and walks a flow from cell to cell. Each cell stores
 * which sides are open, using direction codes 0 up, 1 down, 2 left and 3 right, plus the side the
 * flow entered through. nextCell picks an exit, and neighbor asks the cell on that side whether
 * its facing side is open. A cell that accepts records its entry side and is marked, so repeated
 * nextCell calls on each returned cell trace the path. draw picks a sprite by type and marked
 * state.
 */
package com.game.ui;

import javax.microedition.lcdui.Graphics;

/**
 * 管道网格单元。
 * 
 */
public class MapCell {
	int row;
	int col;
	private int type;
	/**
	 * Open sides. Types 1 to 6 each open exactly two sides; any other type in the index
	 * constructor leaves all four closed.
	 */
	boolean canRight;
	boolean canLeft;
	boolean canUp;
	boolean canDown;

	final PipeScene map;

	/**
	 * Side the flow entered through, or -1 before any. allowsDirection sets it when a neighbour
	 * connects into this cell.
	 */
	private int lastDirection;
	boolean marked;

	/**
	 * 正常管道类型构造
	 * 
	 * @param pipeScene
	 * @param type
	 * @param index
	 */
	public MapCell(PipeScene pipeScene, int type, int index) {
		this.map = pipeScene;
		this.lastDirection = -1;

		this.type = type;
		switch (type) {
		case 1:
			this.canDown = true;
			this.canLeft = true;
			break;
		case 2:
			this.canDown = true;
			this.canUp = true;
			break;
		case 3:
			this.canRight = true;
			this.canDown = true;
			break;
		case 4:
			this.canRight = true;
			this.canUp = true;
			break;
		case 5:
			this.canUp = true;
			this.canLeft = true;
			break;
		case 6:
			this.canRight = true;
			this.canLeft = true;
			break;
		}

		// Converts a row-major index to a position. For example, with 5 columns, index 12 gives
		// row 2, col 2.
		this.col = index % pipeScene.columns;
		this.row = index / pipeScene.columns;
	}

	/**
	 * 开始和结束管道入/出口类型构造
	 */
	public MapCell(PipeScene map, boolean isStart, int col, int row) {
		this.map = map;
		this.lastDirection = -1;

		if (isStart) { // 开始
			// The start cell counts as entered from the left. pickDirection therefore skips left
			// and returns 3, so the flow goes right.
			this.lastDirection = 2;
			this.canLeft = true;
			this.canRight = true;
			this.type = 7;
		} else { // 结束 
			this.canLeft = true;
			this.canRight = true;
			this.type = 8;
		}

		this.col = col;
		this.row = row;
	}

	void draw(Graphics graphics, int destX, int destY) {
		if (this.type == 7) { // 起点管道
			DrawUtil.drawRegion(graphics, this.map.frameImage, destX, destY, 0, 26, 26,
							26);
		} else if (this.type == 8) {
			if (!this.marked) {
				DrawUtil.drawRegion(graphics, this.map.frameImage, destX, destY, 0, 0, 26,
								26);
			} else {
				DrawUtil.drawRegion(graphics, this.map.frameImage, 0, 26, 26, 26, 2, destX,
								destY, 0);
			}
		} else if (this.marked) {
			// Regular pipes read from bgImage at column (type - 1) * cellSize. The source row is 0
			// when marked and cellSize when not; for example, type 3 with a cellSize of 26 starts
			// at x 52.
			DrawUtil.drawRegion(graphics, this.map.bgImage, destX, destY, (this.type - 1)
							* this.map.cellSize, 0, this.map.cellSize, this.map.cellSize);
		} else {
			DrawUtil.drawRegion(graphics, this.map.bgImage, destX, destY, (this.type - 1)
							* this.map.cellSize, this.map.cellSize, this.map.cellSize, this.map.cellSize);
		}
	}

	/**
	 * Tries 0, 1 and 2 in that order, skipping the entry code. If none qualifies it returns 3
	 * without checking canRight.
	 */
	private int pickDirection() {
		int direction = 1;
		if ((this.canUp) && (this.lastDirection != 0)) {
			direction = 0;
		} else if ((this.canDown) && (this.lastDirection != 1)) {
			direction = 1;
		} else if ((this.canLeft) && (this.lastDirection != 2)) {
			direction = 2;
		} else {
			direction = 3;
		}
		return direction;
	}

	/**
	 * 查找单元的邻居. 
	 * @param direction
	 * @return
	 */
	private MapCell neighbor(int direction) {
		int nextRow = this.row;
		int nextCol = this.col;
		MapCell output = null;
		switch (direction) {
		case 0:
			nextRow--;
			break;
		case 1:
			nextRow++;
			break;
		case 2:
			nextCol--;
			break;
		case 3:
			nextCol++;
			break;
		}

		// A step off the grid can only reach the end cell, which is matched by coordinates alone
		// and is never asked allowsDirection.
		if ((nextRow < 0) || (nextRow >= this.map.rows) || (nextCol < 0)
						|| (nextCol >= this.map.columns)) {
			if ((this.map.endPipe.row == nextRow)
							&& (this.map.endPipe.col == nextCol)) {
				output = this.map.endPipe;
			}
		} else if ((this.map.columns * nextRow + nextCol < this.map.cells.length) && (this.map.cells[(this.map.columns * nextRow + nextCol)] != null)) {
				// Each case checks the neighbour's side facing back, for example moving up (0)
				// needs its down side (1). A successful check also stores that entry side in the
				// neighbour.
				switch (direction) { // 邻居单元
				case 0:
					if (this.map.cells[(this.map.columns * nextRow + nextCol)]
									.allowsDirection(1)) {
						output = this.map.cells[(nextRow * this.map.columns + nextCol)];
					}
					break;
				case 1:
					if (this.map.cells[(this.map.columns * nextRow + nextCol)]
									.allowsDirection(0)) {
						output = this.map.cells[(nextRow * this.map.columns + nextCol)];
					}
					break;
				case 2:
					if (this.map.cells[(this.map.columns * nextRow + nextCol)]
									.allowsDirection(3)) {
						output = this.map.cells[(nextRow * this.map.columns + nextCol)];
					}
					break;
				case 3:
					if (this.map.cells[(this.map.columns * nextRow + nextCol)]
									.allowsDirection(2)) {
						output = this.map.cells[(nextRow * this.map.columns + nextCol)];
					}
					break;
				}
		}

		return output;
	}

	/**
	 * 返回单元的下一个相邻单元。 
	 * @return
	 */
	public MapCell nextCell() {
		// Null means the flow is blocked. A found cell is marked, and the caller continues by
		// calling nextCell on it.
		MapCell nextCell = neighbor(pickDirection());
		if (nextCell != null) {
			nextCell.marked = true;
		}
		return nextCell;
	}

	/**
	 * 判断单元是否允许该方向的连接，允许时记录该方向.
	 * @return
	 */
	public boolean allowsDirection(int direction) {
		// A rejected direction leaves lastDirection unchanged.
		boolean retValue = true;
		if ((direction == 0) && (this.canUp)) {
			this.lastDirection = 0;
		} else if ((direction == 1) && (this.canDown)) {
			this.lastDirection = 1;
		} else if ((direction == 2) && (this.canLeft)) {
			this.lastDirection = 2;
		} else if ((direction == 3) && (this.canRight)) {
			this.lastDirection = 3;
		} else {
			retValue = false;
		}
		return retValue;
	}

	/**
	 * 根据索引设置单元的行列位置
	 * @param index
	 */
	public void setIndex(int index) {
		// row and col must match the cell's slot in cells, since neighbor steps from them.
		this.col = index % this.map.columns;
		this.row = index / this.map.columns;
	}

}
