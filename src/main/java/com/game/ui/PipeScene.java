/*
 * Runs a sliding-pipe puzzle. It keeps a row-major grid of pipe cells in which null slots are
 * empty, and the player moves the cell under the cursor into a neighbouring empty slot, spending
 * one of a fixed number of moves. After each move checkConnected follows the chain of cells from
 * the start pipe. If the chain reaches the end pipe, paint waits a few frames, records the win and
 * leaves through returnToMenu; running out of moves without a connection also leaves. paint first
 * plays an intro animation, during which input is ignored, and a first-time tutorial gates keys
 * step by step through filterTutorialKey, while a paid skip confirmed in the scene's own
 * MessageBox is answered in onStart.
 */
package com.game.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PipeScene implements MissionListener {
	/**
	 * Set by startHintMode; while true, the next cell of a fixed solution path blinks, until a
	 * move leaves that path.
	 */
	private boolean hinting;
	/**
	 * Set once the start pipe's chain reaches the end pipe; nothing in this class clears it.
	 */
	private boolean connected;
	/**
	 * Frame counter used first by the intro animation and then, after a connection, for the short
	 * delay before leaving.
	 */
	private int animStep;
	private char[] introText;
	/**
	 * Index into cells, computed as column + row * columns.
	 */
	private int cursor;
	boolean tutorial;
	/**
	 * Runs from 0 to 5; filterTutorialKey advances it, and drawTutorialHighlight picks the box to
	 * flash from it.
	 */
	int tutorialStep;
	char[] wrongCellHint;
	char[] welcomeHint;
	char[] movedHint;
	char[] goalHint;
	/**
	 * Incremented once per paint; its lowest bit makes highlights blink on alternate frames.
	 */
	int frame;
	final int gap = 100;
	final int unlockCost = 5000;
	final int spacing = 20;
	final String tutorialKey = "接水管教学";
	MessageBox dialog = new MessageBox();
	private final int dirUp = 0;
	private final int dirRight = 1;
	private final int dirDown = 2;
	private final int dirLeft = 3;
	final int margin = 7;
	final int padding = 8;
	final int cellSize = 28;
	final int iconSize = 26;
	public int boardX = 100;
	public int boardY = 100;
	/**
	 * Vertical shifts of the board for intro frames 6 to 12; each is applied to a single frame and
	 * undone, not accumulated.
	 */
	final int[] animOffsets = { -100, -20, 10, -15, -5, -10, -5 };
	/**
	 * True while the intro plays; paint shows the intro and onKey and onPointer ignore input until
	 * drawIntro clears it.
	 */
	private boolean over = true;
	Image slotImage = Assets.getInstance().loadImage((short) 64);
	char[] stepsText;
	int stepsTextWidth;
	int columns;
	int rows;
	private int movesLeft;
	private int movesTotal;
	/**
	 * A null entry is an empty slot that a neighbouring cell can slide into.
	 */
	MapCell[] cells;
	private MapCell startPipe;
	MapCell endPipe;
	/**
	 * Quarter-screen buffer filled with one colour value, blitted four times with alpha to tint
	 * the whole screen behind the board.
	 */
	private int[] overlayPixels;
	Image bgImage;
	Image frameImage;
	private Image dialogImage;
	private Image emptyCellImage;
	private Image buttonImage;
	private Image buttonSheet;
	public int boardWidthPx;
	public int boardHeightPx;
	private Image footerImage;
	private int footerWidth;
	char[] backText;
	char[] cheatText;

	/**
	 * cellTypes holds cols * rowCount grid kinds, with 0 for an empty slot, followed by four
	 * values for the start and end pipes, so it needs cols * rowCount + 4 entries.
	 */
	public PipeScene(int[] cellTypes, int cols, int rowCount, int steps) {
		dialog.callback = this;
		stepsText = "剩余步数:1".toCharArray();
		// The last character becomes the digit '0' + steps, which shows a single digit, so it fits
		// step counts from 0 to 9.
		stepsText[stepsText.length - 1] = (char) (steps + 48);
		stepsTextWidth = BitmapFont.getInstance().getWideCharWidth() * stepsText.length;

		this.columns = cols;
		this.rows = rowCount;
		this.movesLeft = steps;
		this.movesTotal = this.movesLeft;
		this.cells = new MapCell[cols * rowCount];

		for (int slot = 0; slot < this.cells.length; ++slot) {
			int kind = cellTypes[slot];
			if (kind != 0) {
				this.cells[slot] = new MapCell(this, kind, slot);
			}
		}

		// the entries after the grid describe the start and end pipes
		this.startPipe = new MapCell(this, true,
				cellTypes[this.cells.length], cellTypes[this.cells.length + 1]);
		this.endPipe = new MapCell(this, false,
				cellTypes[this.cells.length + 2], cellTypes[this.cells.length + 3]);

		this.overlayPixels = new int[(Screen.width >> 1) * (Screen.height >> 1)];
		for (int slot = 0; slot < this.overlayPixels.length; ++slot) {
			this.overlayPixels[slot] = -1308622848;
		}

		this.bgImage = Assets.getInstance().loadImage((short) 147);
		this.frameImage = Assets.getInstance().loadImage((short) 145);
		this.dialogImage = Assets.getInstance().loadImage((short) 71);
		this.emptyCellImage = Assets.getInstance().loadImage((short) 149);
		this.buttonImage = Assets.getInstance().loadImage((short) 56);
		this.buttonSheet = Assets.getInstance().loadImage((short) 268);
		// The panel spans one extra cell on each side, plus 40 more pixels of height.
		this.boardWidthPx = (cols + 2) * cellSize;
		this.boardHeightPx = (rowCount + 2) * cellSize + 40;
		// The shift applies after the subtraction, which centres the grid: a 240-pixel screen with
		// 3 columns gives (240 - 84) >> 1 = 78.
		this.boardX = Screen.width - cols * cellSize >> 1;
		this.boardY = (Screen.height - rowCount * cellSize >> 1) - 20;
		// Runs once so that a layout that already connects is detected before play; it reads
		// movesLeft, which must be set above.
		checkConnected();
		loadTutorialResources();
		this.footerImage = Assets.getInstance().loadImage((short) 51);
		this.footerWidth = this.footerImage.getWidth();
		this.backText = StringTable.getInstance().get((short) 28);
		this.cheatText = "秘籍".toCharArray();
	}

	/**
	 * Turns taps on the two footer buttons into the soft keys -6 and -7, so they share onKey's
	 * handling; it does nothing during the tutorial.
	 */
	private final void handleButtonPress(int x, int y, char[] leftText, char[] rightText) {
		if (!this.tutorial) {
			int buttonY = Screen.height - this.footerImage.getHeight() - 3;
			if (leftText != null
					&& Game.hitTest(x, y, this.margin, buttonY, this.footerWidth,
							this.footerImage.getHeight())) {
				this.onKey(-6);
			}

			if (rightText != null
					&& Game.hitTest(x, y,
							((Screen.width - this.footerWidth) >> 1) - this.margin,
							buttonY, this.footerWidth, this.footerImage.getHeight())) {
				this.onKey(-7);
			}

		}
	}

	private final void drawButtons(Graphics graphics, char[] leftText, char[] rightText) {
		if (!this.tutorial) {
			int buttonY = Screen.height - this.footerImage.getHeight() - 3;
			if (leftText != null) {
				DrawUtil.drawRegion(graphics, this.footerImage, this.margin,
						buttonY, 0, 0, this.footerWidth,
						this.footerImage.getHeight());
				BitmapFont.getInstance().drawCharsOutlined(graphics, leftText, this.margin + 14,
						buttonY + 5, 15919813, 0);
			}

			if (rightText != null) {
				DrawUtil.drawRegion(graphics, this.footerImage,
						((Screen.width - this.footerWidth) >> 1) - this.margin,
						buttonY, 0, 0, this.footerWidth,
						this.footerImage.getHeight());
				int labelX = ((Screen.width - this.footerWidth) >> 1) - this.margin
						+ 26;
				int labelY = buttonY + 7;
				// A source y of one seventh of the sheet height picks the second of seven equal
				// rows as the label.
				DrawUtil
						.drawRegion(graphics, this.buttonSheet, labelX, labelY, 0,
								buttonSheet.getHeight() / 7, buttonSheet.getWidth(),
								buttonSheet.getHeight() / 7);
			}

		}
	}

	/**
	 * Returns the key to act on, or 0 to swallow it; 53 (the '5' key) and -5 are the confirm keys.
	 * Step 0 swallows every key and advances on confirm. Step 1 passes only a confirm with the
	 * cursor on cell 0, which then moves that pipe. Step 2 swallows a confirm to show the goal
	 * text but lets navigation through. Steps 3 and 4 let a confirm through only on cells 3 and 6.
	 * From step 5 every key passes.
	 */
	private int filterTutorialKey(int key) {
		if (this.tutorial) {
			if (this.tutorialStep == 0) {
				if (key == 53 || key == -5) {
					++this.tutorialStep;
					this.dialog.showPlainMessage(this.introText);
				}

				key = 0;
			} else if (this.tutorialStep == 1) {
				if (this.cursor != 0 && (key == 53 || key == -5)) {
					this.dialog.showPlainMessage(this.wrongCellHint);
					key = 0;
				} else if (this.cursor == 0
						&& (key == 53 || key == -5)) {
					this.dialog.showPlainMessage(this.movedHint);
					++this.tutorialStep;
				} else {
					key = 0;
				}
			} else if (this.tutorialStep == 2) {
				if (key == 53 || key == -5) {
					this.dialog.showPlainMessage(this.goalHint);
					++this.tutorialStep;
					key = 0;
				}
			} else if (this.tutorialStep == 3) {
				if (this.cursor != 3 && (key == 53 || key == -5)) {
					this.dialog.showPlainMessage(this.wrongCellHint);
					key = 0;
				} else if (this.cursor == 3
						&& (key == 53 || key == -5)) {
					++this.tutorialStep;
				}
			} else if (this.tutorialStep == 4) {
				if (this.cursor != 6 && (key == 53 || key == -5)) {
					this.dialog.showPlainMessage(this.wrongCellHint);
					key = 0;
				} else if (this.cursor == 6
						&& (key == 53 || key == -5)) {
					++this.tutorialStep;
				}
			}
		}

		return key;
	}

	/**
	 * A tap on the cursor's cell acts as confirm, and a tap on another cell only moves the cursor.
	 * Column and row are clamped to the last index, so a tap on the far edge of the hit area stays
	 * inside the grid.
	 */
	private final void selectCellAt(int x, int y) {
		int index;
		if (Game.hitTest(x, y, this.boardX, this.boardY, this.columns * this.cellSize,
				this.rows * this.cellSize)) {
			int col = (x - this.boardX) / this.cellSize;
			col = col >= this.columns - 1 ? this.columns - 1 : col;
			int row = (y - this.boardY) / this.cellSize;
			row = row >= this.rows - 1 ? this.rows - 1 : row;
			index = col + row * this.columns;
		} else {
			index = -1;
		}

		if (index != -1) {
			if (index == this.cursor) {
				this.onKey(-5);
			} else {
				this.cursor = index;
			}
		}

	}

	/**
	 * The move number movesTotal - movesLeft picks a cell from the fixed path 0, 3, 4, 7; with 3
	 * columns these are (col 0, row 0), (0, 1), (1, 1) and (1, 2). The box blinks on odd frames
	 * and stops showing after the fourth move.
	 */
	private void drawHint(Graphics graphics) {
		if (this.hinting) {
			int[] indices = { 0, 3, 4, 7 };
			graphics.setColor(16711680);
			int step = this.movesTotal - this.movesLeft;
			if (step < indices.length && (this.frame & 1) == 1) {
				graphics.drawRect(indices[step] % this.columns * this.cellSize
						+ this.boardX, indices[step] / this.columns
						* this.cellSize + this.boardY, this.cellSize,
						this.cellSize);
			}

		}
	}

	/**
	 * Covers the four screen quadrants from the same buffer, so a buffer a quarter of the screen's
	 * size tints all of it.
	 */
	private void drawOverlay(Graphics graphics) {
		int halfW = Screen.width >> 1;
		int halfH = Screen.height >> 1;
		DrawUtil.drawRgb(graphics, this.overlayPixels, 0, halfW, 0, 0, halfW,
				halfH, true);
		DrawUtil.drawRgb(graphics, this.overlayPixels, 0, halfW, 0, halfH,
				halfW, halfH, true);
		DrawUtil.drawRgb(graphics, this.overlayPixels, 0, halfW, halfW, 0,
				halfW, halfH, true);
		DrawUtil.drawRgb(graphics, this.overlayPixels, 0, halfW, halfW,
				halfH, halfW, halfH, true);
	}

	/**
	 * Draws, in order, the panel background and edges, the steps counter, every grid slot (an
	 * empty-cell image for null slots), the start and end pipes at their own col and row, and
	 * 1-pixel grid lines. Under the grid it then draws two rows of four item slots filled from the
	 * hero's effectIds.
	 */
	private void drawBoard(Graphics graphics) {
		int top = this.boardY - this.cellSize;
		int bottom = top + this.boardHeightPx;
		int dialogW = this.dialogImage.getWidth();
		int dialogH = this.dialogImage.getHeight();
		int boardW = this.columns * this.cellSize;
		int boardH = this.rows * this.cellSize;
		graphics.setColor(6906687);
		graphics.fillRect(this.boardX - this.cellSize, this.boardY - this.cellSize,
				this.boardWidthPx, this.boardHeightPx);
		graphics.setColor(11511708);
		graphics.fillRect(this.boardX - this.cellSize, this.boardY - this.cellSize,
				2, this.boardHeightPx);
		graphics.setColor(0);
		graphics.fillRect(this.boardX - 2, this.boardY - 2, boardW + 4, boardH + 4);
		graphics.setColor(3813977);
		graphics.fillRect(this.boardX - this.cellSize, this.boardY - this.cellSize,
				this.boardWidthPx, 2);
		graphics.drawImage(this.dialogImage, Screen.width >> 1, top + this.margin, 40);
		DrawUtil.drawRegion(graphics, this.dialogImage, 0, 0, dialogW, dialogH,
				2, Screen.width >> 1, top + this.margin, 36);
		DrawUtil.drawRegion(graphics, this.dialogImage, 0, 0, dialogW, dialogH,
				1, Screen.width >> 1, bottom - this.margin, 24);
		DrawUtil.drawRegion(graphics, this.dialogImage, 0, 0, dialogW, dialogH,
				3, Screen.width >> 1, bottom - this.margin, 0);
		graphics.setColor(0);
		// Black bars 42 pixels high mask the top and bottom of the screen.
		graphics.fillRect(0, 0, Screen.width, 42);
		graphics.fillRect(0, Screen.height - 42, Screen.width, 42);
		graphics.setColor(15458265);
		BitmapFont.getInstance()
				.drawChars(graphics, stepsText,
						(Screen.width >> 1) - (stepsTextWidth >> 1), top + 10);

		for (int slot = 0; slot < this.cells.length; ++slot) {
			if (this.cells[slot] == null) {
				graphics.drawImage(this.emptyCellImage, this.boardX + slot
						% this.columns * this.cellSize, this.boardY + slot
						/ this.columns * this.cellSize, 0);
			} else {
				this.cells[slot].draw(graphics, this.boardX + slot % this.columns
						* this.cellSize, this.boardY + slot / this.columns
						* this.cellSize);
			}
		}

		this.startPipe.draw(graphics, this.startPipe.col * this.cellSize
				+ this.boardX, this.startPipe.row * this.cellSize + this.boardY);
		this.endPipe.draw(graphics, this.endPipe.col * this.cellSize + this.boardX,
				this.endPipe.row * this.cellSize + this.boardY);
		graphics.setColor(0);

		for (int row = 0; row < this.rows; ++row) {
			graphics.fillRect(this.boardX, this.boardY + row * this.cellSize,
					boardW, 1);
		}

		for (int col = 0; col < this.columns; ++col) {
			graphics.fillRect(this.boardX + col * this.cellSize, this.boardY, 1,
					boardH);
		}

		// Centres four slots of width slotW: the row starts at half the screen width minus two
		// slot widths.
		int startX = (GameCanvas.screenWidth >> 1)
				- (this.slotImage.getWidth() + 2 << 1);
		int startY = this.boardY + boardH + 5;
		int rowH = this.slotImage.getHeight() + 2;
		int slotW = this.slotImage.getWidth() + 2;

		int slot;
		for (slot = 0; slot < 4; ++slot) {
			graphics.drawImage(this.slotImage, slot * slotW + startX, startY, 0);
			graphics.drawImage(this.slotImage, slot * slotW + startX, startY + rowH, 0);
		}

		if (Game.hero.effectIds != null) {
			int count = Game.hero.effectIds.length;

			for (int i = 0; i < count; ++i) {
				Frame item = Game.getFrame(Game.hero.effectIds[i]);
				// An id with no frame shows a fixed 16 by 16 region of the shared frame image
				// instead; entries 0 to 3 fill the top row and later ones the second row.
				if (item == null) {
					if (i < 4) {
						DrawUtil.drawRegion(graphics, Frame.image, i * slotW
								+ startX + 3, startY + 3, 96,
								80, 16, 16);
					} else {
						DrawUtil.drawRegion(graphics, Frame.image, (i - 4)
								* slotW + startX + 3, startY + rowH + 3, 96, 80, 16,
								16);
					}
				} else if (i < 4) {
					item.draw(graphics, i * slotW + startX + 3, startY + 3);
				} else {
					item.draw(graphics, (i - 4) * slotW + startX + 3, startY + rowH + 3);
				}
			}

		}
	}

	/**
	 * Draws the board and the cursor box; only the right footer button is drawn, labelled with
	 * backText.
	 */
	private void drawScene(Graphics graphics) {
		this.drawOverlay(graphics);
		this.drawBoard(graphics);
		graphics.setColor(12580351);
		graphics.drawRect(this.cursor % this.columns * this.cellSize + this.boardX,
				this.cursor / this.columns * this.cellSize + this.boardY,
				this.cellSize, this.cellSize);
		this.drawButtons(graphics, null, this.backText);
	}

	/**
	 * Called before a move is counted, so step is the index of the move about to happen; moving
	 * any cell other than the hinted one ends hint mode.
	 */
	private void updateHint() {
		if (this.hinting) {
			int step = this.movesTotal - this.movesLeft;
			int[] indices = { 0, 3, 4, 7 };
			if (indices[step] != this.cursor) {
				this.hinting = false;
			}

		}
	}

	/**
	 * Advances frame on every paint, even outside the tutorial, and drawHint's blinking depends on
	 * that counter.
	 */
	private void drawTutorialHighlight(Graphics graphics) {
		++this.frame;
		if (this.tutorial) {
			graphics.setColor(16711680);
			int boxX = (Screen.width >> 1) - 60;
			int boxY = (Screen.height >> 1) - 30;
			if (this.tutorialStep == 0) {
				if ((this.frame & 1) == 1) {
					graphics.drawRect(boxX, boxY, 107, 50);
				}
			} else if (this.tutorialStep == 1) {
				if ((this.frame & 1) == 1) {
					graphics.drawRect(this.boardX, this.boardY, this.cellSize,
							this.cellSize);
				}
			} else if (this.tutorialStep == 2) {
				if ((this.frame & 1) == 1) {
					graphics.drawRect(this.boardX, this.boardY - 25, 84, 23);
				}
			} else if (this.tutorialStep == 3) {
				if ((this.frame & 1) == 1) {
					graphics.drawRect(this.boardX, this.boardY + this.cellSize,
							this.cellSize, this.cellSize);
				}
			} else if (this.tutorialStep == 4) {
				if ((this.frame & 1) == 1) {
					graphics.drawRect(this.boardX, this.boardY + this.cellSize * 2,
							this.cellSize, this.cellSize);
				}
			}

		}
	}

	private void loadTutorialResources() {
		// Runs only while the tutorial variable is still 0: it loads the hint texts and opens the
		// welcome message.
		if (Game.getVar(this.tutorialKey) == 0) {
			this.tutorial = true;
			this.wrongCellHint = StringTable.getInstance().get((short) 176);
			this.welcomeHint = StringTable.getInstance().get((short) 177);
			this.movedHint = StringTable.getInstance().get((short) 178);
			this.goalHint = StringTable.getInstance().get((short) 179);
			this.introText = StringTable.getInstance().get((short) 193);
			this.dialog.showPlainMessage(this.welcomeHint);
		}

	}

	/**
	 * Frames 0 to 5 grow black bands 5 pixels per frame from the top and bottom. Frames 6 to 12
	 * draw the board shifted by animOffsets, restoring boardY after each draw. Frame 13 ends the
	 * intro and paints the normal scene, and animStep is then left at 1.
	 */
	private void drawIntro(Graphics graphics) {
		if (this.animStep < 6) {
			int bandH = this.animStep * 5;
			graphics.setColor(0);
			graphics.fillRect(0, 0, Screen.width, bandH);
			graphics.fillRect(0, Screen.height - bandH, Screen.width, bandH);
		} else if (this.animStep - 6 < this.animOffsets.length) {
			this.drawOverlay(graphics);
			this.boardY += this.animOffsets[this.animStep - 6];
			this.drawBoard(graphics);
			this.boardY -= this.animOffsets[this.animStep - 6];
			graphics.setColor(0);
			graphics.fillRect(0, 0, Screen.width, 30);
			graphics.fillRect(0, Screen.height - 30, Screen.width, 30);
		} else {
			this.over = false;
			this.paint(graphics);
			this.animStep = 0;
		}

		++this.animStep;
	}

	/**
	 * Leaves the puzzle: pops this screen, clears the mini-game flag, releases the images and
	 * calls the running script's callback, if there is one.
	 */
	private void returnToMenu() {
		GameCanvas.popScreen();
		Game.screen.miniGameOpen = false;
		this.releaseImages();
		if (Game.script != null) {
			Game.script.onCallback(0, 0, null);
		}

	}

	private void moveCursorDown() {
		// Moves down only from rows above the last.
		if (this.cursor < this.columns * (this.rows - 1)) {
			this.cursor += this.columns;
		}

	}

	/**
	 * Returns the first null slot, or 0 if the grid has none.
	 */
	private int findEmptySlot() {
		for (int idx = 0; idx < this.cells.length; ++idx) {
			if (this.cells[idx] == null) {
				return idx;
			}
		}

		return 0;
	}

	/**
	 * Clears marked on every cell and on the end pipe, then follows nextCell from the start pipe
	 * until it returns null or reaches the end pipe.
	 */
	private void checkConnected() {
		for (int slot = 0; slot < this.cells.length; ++slot) {
			if (this.cells[slot] != null) {
				this.cells[slot].marked = false;
			}
		}

		this.endPipe.marked = false;
		// follow the chain from the start pipe and see whether it reaches the end pipe
		MapCell cell = this.startPipe.nextCell();
		while(cell!=null){
			if(cell==this.endPipe){
				this.connected = true;
				this.endPipe.marked = true;
				break;
			}
			cell = cell.nextCell();
		}

		// Running out of moves without a connection ends the game as a loss, and it still records
		// the tutorial as seen.
		if (this.movesLeft <= 0 && !this.connected) {
			Game.setVar(this.tutorialKey, 1);
			this.returnToMenu();
		}

	}

	private void movePipe() {
		// Slides the cursor's cell into the empty slot when the two are neighbours. With 3
		// columns, cursor 3 and empty 2 differ by 1 but sit on different rows, so the row-edge
		// test rejects them, while cursor 4 and empty 1 differ by columns and are accepted.
		// Selecting the empty slot itself gives a difference of 0 and does nothing.
		if (this.movesLeft != 0) {
			int empty = this.findEmptySlot();
			if ((this.cursor % this.columns != 0 || this.cursor - empty != 1)
					&& (this.cursor % this.columns != this.columns - 1 || empty
							- this.cursor != 1)) {
				if (Math.abs(empty - this.cursor) == 1
						|| Math.abs(empty - this.cursor) == this.columns) {
					this.updateHint();
					this.cells[empty] = this.cells[this.cursor];
					this.cells[this.cursor] = null;
					--this.movesLeft;
					// Keeps the single-digit counter in stepsText in step with movesLeft.
					this.stepsText[this.stepsText.length - 1] = (char) (this.movesLeft + 48);
					this.cells[empty].setIndex(empty);
					this.checkConnected();
				}
			}
		}
	}

	private void moveCursorLeft() {
		// Moves across row ends: left from column 0 lands on the last cell of the previous row.
		if (this.cursor > 0) {
			--this.cursor;
		}

	}

	private void moveCursorRight() {
		if (this.cursor < this.rows * this.columns - 1) {
			++this.cursor;
		}

	}

	private void moveCursorUp() {
		if (this.cursor >= this.columns) {
			this.cursor -= this.columns;
		}

	}

	public void releaseImages() {
		Assets.getInstance().release(this.bgImage);
		Assets.getInstance().release(this.frameImage);
		Assets.getInstance().release(this.dialogImage);
		Assets.getInstance().release(this.emptyCellImage);
		Assets.getInstance().release(this.buttonImage);
		Assets.getInstance().release(this.buttonSheet);
		Assets.getInstance().release(this.footerImage);
		Assets.getInstance().release(this.slotImage);
	}

	/**
	 * Keys go first to this scene's dialog. Outside the tutorial, or after tutorial step 2, the
	 * dialog consumes the key; in the early tutorial steps the same key continues below, so
	 * closing a hint can also advance the tutorial. Then the global message box or a busy game
	 * menu takes the key. Otherwise, outside the tutorial, -7 leaves and -6 asks about the paid
	 * skip, and every other key goes through filterTutorialKey to cursor movement and moves.
	 */
	public void onKey(int key) {
		if (!this.over) {
			if (this.dialog.isActive()) {
				this.dialog.onKeyPressed(key);
				if (this.tutorialStep > 2) {
					key = 0;
				}

				if (!this.tutorial) {
					key = 0;
				}
			}

			if (Game.screen.messageBox.isActive()) {
				Game.screen.messageBox.onKeyPressed(key);
			} else if (Game.gameMenu != null && Game.gameMenu.isBusy()) {
				Game.gameMenu.handleKeyPressed(key);
			} else if (this.tutorial || key != -7) {
				if (this.tutorial || key != -6) {
					switch (this.filterTutorialKey(key)) {
					case -1:
					// '2', '4', '5', '8' and '6' are keypad digits, handled the same as the
					// directional key codes beside them.
					case '2':
						this.moveCursorUp();
						return;
					case -3:
					case '4':
						this.moveCursorLeft();
						return;
					case -5:
					case '5':
						this.movePipe();
						return;
					case -2:
					case '8':
						this.moveCursorDown();
						return;
					case -4:
					case '6':
						this.moveCursorRight();
						return;
					default:
						return;
					}
				} else {
					// -6, the left (秘籍) button, offers the paid skip that onStart answers under
					// counter 100.
					this.dialog.counter = 100;
					this.dialog.showConfirm(("是否花费" + this.unlockCost + "金钱直接通过?").toCharArray());
				}
			} else {
				this.returnToMenu();
			}
		}
	}

	/**
	 * pressed records whether the dialog reports a hit; in the early tutorial steps such a tap
	 * counts as confirm instead of selecting a cell.
	 */
	public void onPointer(int x, int y) {
		if (!this.over) {
			boolean pressed = false;
			if (this.dialog.isActive()) {
				pressed = this.dialog.onTouch(x, y);
				if (this.tutorialStep > 2) {
					return;
				}

				if (!this.tutorial) {
					return;
				}
			}

			if (Game.screen.messageBox.isActive()) {
				Game.screen.messageBox.onTouch(x, y);
			} else if (Game.gameMenu != null && Game.gameMenu.isBusy()) {
				Game.gameMenu.handlePointerPressed(x, y);
			} else {
				this.handleButtonPress(x, y, this.cheatText, this.backText);
				if (this.tutorial && pressed) {
					this.onKey(-5);
				} else {
					this.selectCellAt(x, y);
				}
			}
		}
	}

	/**
	 * Once connected and with no busy menu, animStep counts up to 10 before the win is recorded;
	 * starting from 1 after the intro, that takes nine frames.
	 */
	public void paint(Graphics graphics) {
		if (this.over) {
			this.drawIntro(graphics);
		} else {
			this.drawScene(graphics);
			this.drawHint(graphics);
			this.drawTutorialHighlight(graphics);
			if (this.dialog.isActive()) {
				this.dialog.update();
				this.dialog.draw(graphics);
			}

			if (Game.screen.messageBox.isActive()) {
				Game.screen.messageBox.update();
				Game.screen.messageBox.draw(graphics);
			}

			if (Game.gameMenu.isBusy()) {
				Game.gameMenu.paint(graphics);
				if (Game.screen.messageBox.isActive()) {
					Game.screen.messageBox.update();
					Game.screen.messageBox.draw(graphics);
				}
			} else if (this.connected) {
				++this.animStep;
				if (this.animStep >= 10) {
					Game.setVar(this.tutorialKey, 1);
					Game.setVar("游戏通过", 1);
					this.returnToMenu();
				}
			}
		}
	}

	/**
	 * Reached through the dialog's callback. Under counter 100, set by the skip prompt in onKey,
	 * 5000 money is deducted and the win recorded when the hero has enough; otherwise the global
	 * message box, tagged with counter 8, asks whether to buy money.
	 */
	@Override
	public void onStart() {
		switch (this.dialog.counter) {
			case 100:
				if (Game.hero.money >= 5000) {
					Game.hero.money -= 5000;
					Game.setVar("游戏通过", 1);
					this.returnToMenu();
				} else {
					StringBuffer msg = (new StringBuffer())
							.append("您的金钱只有").append(Game.hero.money)
							.append(",不足以支付本次操作费用")
							.append(5000).append("金钱,是否购买金钱");
					Game.screen.messageBox.counter = 8;
					Game.screen.messageBox.showConfirm(msg.toString().toCharArray());
				}
				break;
			default:
				break;
		}
	}

	@Override
	public ScriptPlayer getState() {
		return null;
	}

	/**
	 * Switches from tutorial to hint mode, so tutorial gating and highlights stop and drawHint
	 * shows the path instead.
	 */
	public void startHintMode() {
		this.hinting = true;
		this.tutorial = false;
	}

	@Override
	public void onEnd() {
	}
}
