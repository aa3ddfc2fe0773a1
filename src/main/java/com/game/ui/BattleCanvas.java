/*
 * Runs a vertical-scrolling shooting minigame on a MIDP canvas in one of two modes: a boss fight
 * when constructed with id 0, or a stage where falling targets must be destroyed. paint drives
 * each frame: it applies the held direction, then calls update unless a dialog or menu is open.
 * update fires, spawns, moves and collides bullets, and paint then draws the background, boss,
 * bullets, player and HUD. Bullets live in two fixed pools of packed int arrays whose active
 * entries fill an inclusive index range; addBullet grows that range and removeDeadShots compacts
 * it. Winning sets a script variable, pops the screen, notifies any waiting script and releases
 * the loaded assets.
 */
package com.game.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas
{
	/**
	 * Set by startBurst; while true, updateAttacks emits one spiral spoke per tick from
	 * burstX/burstY during the first 64 ticks of every 256.
	 */
	boolean burstActive;
	int burstX;
	int burstY;
	int burstValue;
	/**
	 * Half the wall image width, set when assets load; it is also the side margin that limits
	 * player movement and the x range of falling targets.
	 */
	int wallHalfWidth;
	int wallHeight;
	/**
	 * Direction currently held, set from a key or a screen quadrant; handleKey applies it every
	 * frame until a release clears it.
	 */
	private int keyCode;
	/**
	 * Inclusive index ranges of active shots in playerShots and enemyShots; the starts stay 0
	 * here, and an empty pool is start == end with an inactive slot.
	 */
	private int playerShotStart;
	private int playerShotEnd;
	private int enemyShotStart;
	private int enemyShotEnd;
	/**
	 * Incremented when a destroyed falling target finishes its explosion in drawShot; reaching
	 * killTarget ends a stage.
	 */
	int killCount;
	Image hpIcon;
	Image bulletImage;
	Image bossBulletImage;
	Image extraImage;
	Image burstBulletImage;
	Image wallImage;
	Image rowImage;
	Image stripImage;
	/**
	 * Row where background tiling starts, advanced by scrollSpeed each frame and wrapped to 0 at
	 * half the screen height.
	 */
	int scrollOffset;
	int slowScrollOffset;
	final int countOne;
	final int countThree;
	final int stepOne;
	final int countFour;
	final int countFive;
	Animation2 playerAnim;
	Animation2 bossAnim;
	Animation2 auraAnim;
	Animation2 effectAnim;
	Rect playerBounds;
	/**
	 * Boss hit area: bossAnim's layer rectangle translated to bossX/bossY in update; outside boss
	 * mode it stays as created.
	 */
	Rect bossBox;
	Rect laserBox;
	int scrollSpeed;
	int slowScrollSpeed;
	private final int phaseIdle;
	private final int phaseAttack;
	private final int phaseLaser;
	/**
	 * One of phaseIdle, phaseAttack or phaseLaser; after construction it changes only through
	 * setPhase, which also picks the boss animation sequence.
	 */
	int phase;
	final int moveStepX;
	final int moveStepY;
	final int offsetZero;
	final int offsetUp;
	private int stepXAlt;
	private int stepYAlt;
	/**
	 * Player hurt box, refetched from playerAnim and offset to playerX/playerY before each
	 * collision pass.
	 */
	Rect playerBox;
	private int playerX;
	private int playerY;
	private int playerDefense;
	final int valueTwo;
	final int valueThree;
	final int valueTen;
	private int speedTen;
	/**
	 * Starts at 2,000,000, so bossHp * 100 peaks at 200,000,000 and stays within int range when
	 * the percentage is computed.
	 */
	private int bossHp;
	final int bossMaxHp;
	private int bossArmor;
	private int bossAttack;
	private int bossHpPercent;
	private int bossX;
	private int bossY;
	private int marginTen;
	private int marginTwenty;
	private int marginNineteen;
	int burstInitialValue;
	private int spanTwenty;
	private int spanTwelve;
	private int killTarget;
	private int playerHpPercent;
	/**
	 * Frame counter advanced once per update; firing, spawning and boss timing all key off its
	 * bits and remainders. It starts at 1, so the first frame fires no player shots.
	 */
	private int tick;
	final int slotZero;
	final int slotOne;
	final int slotTwo;
	final int slotThree;
	final int slotFour;
	int leftShotX;
	int rightShotX;
	int centerShotY;
	int sideShotY;
	// 子弹数据：[0]坐标(x<<16|y)，[1]生命，[2]dx，[3]dy，[4]状态(存活<<24|类型<<16|帧<<8|敌方标记)
	int[] leftShot;
	int[] centerShot;
	int[] rightShot;
	int[] fallingShot;
	/**
	 * Fixed pools of 50 player and 200 enemy slots; entries are overwritten in place and never
	 * reallocated.
	 */
	private int[][] playerShots;
	private int[][] enemyShots;
	char[] bossName;
	private int playerAttack;
	/**
	 * True for the boss fight (bossId 0); false runs the falling-target stage.
	 */
	boolean bossMode;

	/**
	 * Places the player at the horizontal centre 50 px above the bottom and the boss at the centre
	 * at y 130, starts the boss music, then loads boss or stage assets. Stage mode lowers
	 * bossAttack, the damage each enemy hit deals, to 80.
	 */
	public BattleCanvas(int bossId)
	{
		this.countOne = 1;
		this.countThree = 3;
		this.stepOne = 1;
		this.countFour = 4;
		this.countFive = 5;
		this.playerAnim = new Animation2();
		this.bossAnim = new Animation2();
		this.auraAnim = new Animation2();
		this.effectAnim = new Animation2();
		this.playerBounds = new Rect();
		this.bossBox = new Rect();
		this.laserBox = new Rect();
		this.scrollSpeed = 40;
		this.slowScrollSpeed = 20;
		this.phaseIdle = 0;
		this.phaseAttack = 1;
		this.phaseLaser = 2;
		this.phase = this.phaseIdle;
		this.moveStepX = 10;
		this.moveStepY = 10;
		this.offsetZero = 0;
		this.offsetUp = -20;
		this.stepXAlt = 10;
		this.stepYAlt = 10;
		this.playerBox = new Rect();
		this.playerX = Screen.width >> 1;
		this.playerY = Screen.height - 50;
		this.playerDefense = Game.hero.defense;
		this.valueTwo = 2;
		this.valueThree = 3;
		this.valueTen = 10;
		this.speedTen = 10;
		this.bossHp = 2000000;
		this.bossMaxHp = this.bossHp;
		this.bossArmor = 100;
		this.bossAttack = 600;
		this.bossHpPercent = 100;
		this.bossX = Screen.width >> 1;
		this.bossY = 130;
		this.marginTen = 10;
		this.marginTwenty = 20;
		this.marginNineteen = 19;
		this.burstInitialValue = 100;
		this.spanTwenty = 20;
		this.spanTwelve = 12;
		this.killTarget = 15;
		this.playerHpPercent = 100;
		this.tick = 1;
		this.slotZero = 0;
		this.slotOne = 1;
		this.slotTwo = 2;
		this.slotThree = 3;
		this.slotFour = 4;
		this.leftShotX = (this.playerX << 16) - 20;
		this.rightShotX = (this.playerX << 16) + 20;
		this.centerShotY = this.playerY - 20;
		this.sideShotY = this.playerY - 10;
		// Player shot templates: life playerY, velocity (0, -30), type 1, alive, no enemy flag;
		// update rewrites slot 0 before every copy.
		this.leftShot = new int[] {this.leftShotX | this.sideShotY, this.playerY, 0, -30, 0x01010000};
		this.centerShot = new int[] {this.playerX << 16 | this.centerShotY, this.playerY, 0, -30, 0x01010000};
		this.rightShot = new int[] {this.rightShotX | this.sideShotY, this.playerY, 0, -30, 0x01010000};
		// Falling-target template: life 1000, moving down 5 px per tick, type 4 with the enemy
		// flag; spawnFallingShots fills in the position and starting frame.
		this.fallingShot = new int[] {0, 1000, 0, 5, 0x01040001};
		this.playerShots = new int[50][5];
		this.enemyShots = new int[200][5];
		this.bossName = "妖仙".toCharArray();
		Engine.getInstance().play("boss.mid", true);
		this.playerAttack = Game.hero.calcAttack();
		if (this.playerAttack < 0 )
		{
			// Keeps only the low 24 bits, so a negative attack becomes a non-negative value below
			// 16,777,216.
			this.playerAttack = this.playerAttack & 16777215;
		}
		if (bossId == 0 )
		{
			this.bossMode = true;
			this.loadBoss();
		}
		else
		{
			this.bossAttack = 80;
			this.loadStage();
			this.playerAnim.getLayerRect(this.playerBox);
		}
	}

	/**
	 * Drops five targets at random x between the walls and random y in the top half, each on a
	 * random effect frame. The template is reused safely because addBullet copies it into a pool
	 * slot.
	 */
	private void spawnFallingShots()
	{
		for (int i = 0; i < 5; i++)
		{
			this.fallingShot[0] = Game.random(this.wallHalfWidth + 2, Screen.width - this.wallHalfWidth) << 16 | Game.random(0, Screen.height >> 1);
			this.fallingShot[4] &= ~0xff00;
			this.fallingShot[4] |= Game.random(0, this.effectAnim.frameCount - 1) << 8;
			this.addBullet(this.enemyShots, this.fallingShot, this.enemyShotStart, this.enemyShotEnd);
		}
	}

	/**
	 * Draws a framed bar whose fill is width * percent / 100 px wide; e.g. width 100 at 37% fills
	 * 37 px. The frame extends 2 px left and right and 3 px above and below, topped by a 1 px
	 * white line.
	 */
	private void drawBar(Graphics gc, int xPos, int yPos, int width, int height, int percent)
	{
		gc.setColor(0);
		gc.fillRect(xPos - 2, yPos - 3, width + 4, height + 6);
		gc.setColor(5973119);
		gc.fillRect(xPos - 1, yPos - 1, width + 2, height + 2);
		gc.setColor(15343360);
		gc.fillRect(xPos, yPos, (width * percent) / 100, height);
		gc.setColor(16777215);
		gc.fillRect(xPos - 2, yPos - 3, width + 4, 1);
	}

	/**
	 * Draws one active shot and, for animated types, advances the frame byte in shot[4], so
	 * drawing also ages these shots. Types 0 and 1 use bulletImage, 2 bossBulletImage and 3
	 * burstBulletImage, centred on x with the top at y. Type 4 loops effect frames 0-3; type 5
	 * plays two hit-flash frames and reverts to type 4; type 6 plays a 15-frame explosion, then
	 * counts a kill and deactivates the shot with life 0.
	 */
	private void drawShot(Graphics gc, int shot[])
	{
		if (shot == null || this.isInactive(shot))
		{
			return;
		}
		int xPos = (shot[0] >> 16) & 65535;
		int yPos = shot[0] & 65535;
		int type = (shot[4] >> 16) & 255;
		int frame = (shot[4] >> 8) & 255;
		Image image = this.bulletImage;
		if ( type != 0 && type != 1 )
		{
			if ( type == 2 )
			{
				image = this.bossBulletImage;
			}
			else if ( type == 3)
			{
				image = this.burstBulletImage;
			}
			else
			{
				if ( type == 4)
				{
					this.effectAnim.frames.draw(gc, 1, frame, xPos, yPos, this.effectAnim);
					int next = frame + 1;
					int wrapped = next > 3 ? 0 : next;
					// -65281 is ~0xff00: it clears the frame byte before the next frame is stored.
					shot[4] &= -65281;
					shot[4] = (wrapped << 8) | shot[4];
					return;
				}
				if ( type == 5)
				{
					this.effectAnim.frames.draw(gc, 13, frame, xPos, yPos, this.effectAnim);
					int next = frame + 1;
					if (next > 1)
					{
						shot[4] &= -65281;
						// -16711681 is ~0xff0000: it clears the type byte so 0x40000 can restore
						// type 4.
						shot[4] &= -16711681;
						shot[4] |= 0x40000;
						return;
					}
					shot[4] &= -65281;
					shot[4] = (next << 8) | shot[4];
					return;
				}
				if ( type == 6)
				{
					this.effectAnim.frames.draw(gc, 17, frame, xPos, yPos, this.effectAnim);
					int next = frame + 1;
					if (next > 14)
					{
						this.killCount++;
						shot[4] &= -65281;
						shot[4] &= -16711681;
						shot[4] |= 0x40000;
						// Clearing the top byte marks the slot inactive so removeDeadShots
						// reclaims it.
						shot[4] &= 0xffffff;
						shot[1] = 0;
						return;
					}
					shot[4] &= -65281;
					shot[4] = (next << 8) | shot[4];
					return;
				}
			}
		}
		gc.drawImage(image, xPos, yPos, 17);
	}

	/**
	 * Draws every slot in the inclusive range; returns at once when countShots reports an empty
	 * pool.
	 */
	private void drawShots(Graphics gc, int[][] shots, int start, int end)
	{
		if (this.countShots(shots, start, end) == 0 )
		{
			return;
		}
		for (int i = start; i <= end; i++)
		{
			this.drawShot(gc, shots[i]);
		}
	}

	/**
	 * Runs hitTest for each active shot, passing its enemy flag to choose the target side. Any
	 * shot that hit is deactivated, so it is removed later in the same update.
	 */
	private void checkHits(int[][] shots, int start, int end)
	{
		if (this.countShots(shots, start, end) == 0 )
		{
			return;
		}
		for (int i = start; i <= end; i++)
		{
			if (!this.isInactive(shots[i]) && this.hitTest(shots[i][0] >> 16 & 65535, shots[i][0] & 65535, (shots[i][4] & 255) == 1))
			{
				shots[i][4] &= 0xffffff;
			}
		}
	}

	/**
	 * Square proximity test: both axis distances must be under 10 px; e.g. (100,50) vs (109,41) is
	 * near, (100,50) vs (110,50) is not.
	 */
	private boolean isNear(int xPos, int yPos, int otherX, int otherY, int type)
	{
		return Math.abs(xPos - otherX) < 10 && Math.abs(yPos - otherY) < 10;
	}

	/**
	 * Returns whether a shot at (xPos, yPos) hit something and applies the effects. Enemy shots
	 * test against the player box. Player shots test first against the boss box, then against the
	 * first active enemy shot within 10 px that still has life.
	 */
	private boolean hitTest(int xPos, int yPos, boolean enemyShot)
	{
		boolean hit;
		if (enemyShot)
		{
			this.playerAnim.getLayerRect(this.playerBox);
			this.playerBox.offset(this.playerX, this.playerY);
			if (this.bossMode)
			{
				hit = this.playerBox.contains(xPos, yPos);
			}
			else
			{
				// In stage mode the test point is moved up 16 px before the containment check.
				hit = this.playerBox.contains(xPos, yPos - 16);
			}
			// hit is decided before invincibility is checked, so an invincible player still
			// absorbs the bullet but loses no hp.
			if (hit && !Game.hero.invincible)
			{
				// Damage is bossAttack minus defense and applies only when positive; e.g. 80
				// against defense 100 deals nothing.
				int damage = this.bossAttack - this.playerDefense;
				if (damage > 0)
				{
					Game.hero.hp -= damage;
				}
				this.playerHpPercent = Game.hero.hp * 100 / Game.hero.maxHp;
				if (Game.hero.hp <= 0)
				{
					// The dialog counter is set to 109, then a continue prompt opens; version "2"
					// without all story unlocked gets the free in-place revive question instead of
					// string 132.
					Game.screen.messageBox.counter = 109;
					if (Game.majorVersion.equals("2") && !GameMenu.allStoryUnlocked)
					{
						Game.screen.messageBox.showConfirm("您还未开启关卡，是否免费原地复活？".toCharArray());
					}
					else
					{
						Game.screen.messageBox.showConfirm(StringTable.getInstance().get((short)132));
					}
				}
			}
		}
		else if (!this.bossBox.isEmpty() && this.bossBox.contains(xPos, yPos))
		{
			// Damage is playerAttack minus half the armor, floored at 0; e.g. 300 against armor
			// 100 removes 250 hp. bossHpPercent then falls by 1 for every 20,000 hp lost.
			int damage = this.playerAttack - (this.bossArmor >> 1);
			int dealt = damage < 0 ? 0 : damage;
			this.bossHp -= dealt;
			if (this.bossHp < 0)
			{
				this.bossHp = 0;
			}
			this.bossHpPercent = this.bossHp * 100 / this.bossMaxHp;
			// Staying out of the attack phase during the laser lets the beam animation run to its
			// end.
			if (this.phase != this.phaseLaser)
			{
				this.setPhase(this.phaseAttack);
			}
			hit = true;
		}
		else if (this.countShots(this.enemyShots, this.enemyShotStart, this.enemyShotEnd) == 0)
		{
			hit = false;
		}
		else
		{
			for (int index = this.enemyShotStart; index <= this.enemyShotEnd; index++)
			{
				if (this.isInactive(this.enemyShots[index]))
				{
					continue;
				}
				int shotX = this.enemyShots[index][0] >> 16 & 65535;
				int shotY = this.enemyShots[index][0] & 65535;
				// Life is the low 20 bits of slot 1.
				int life = this.enemyShots[index][1] & 0xfffff;
				int type = this.enemyShots[index][4] >> 16 & 255;
				if (life != 0 && this.isNear(xPos, yPos, shotX, shotY, type))
				{
					int remaining = life - this.playerAttack;
					if (remaining < 0)
					{
						remaining = 0;
					}
					// Keeps the top four bits, including the sign bit that moveShot reads as the
					// homing flag, while the life is replaced.
					this.enemyShots[index][1] &= 0xf0000000;
					this.enemyShots[index][1] |= remaining;
					// In the stage, a hit target switches to type 5 at frame 0 for a short flash.
					if (type == 4 && !this.bossMode)
					{
						this.enemyShots[index][4] &= ~0xff0000;
						this.enemyShots[index][4] |= 0x50000;
						this.enemyShots[index][4] &= ~0xff00;
					}
					// A target with no life left becomes a type 6 explosion and stops moving;
					// drawShot counts the kill when it ends.
					if (remaining <= 0)
					{
						this.enemyShots[index][4] &= ~0xff0000;
						this.enemyShots[index][4] |= 0x60000;
						this.enemyShots[index][4] &= ~0xff00;
						this.enemyShots[index][2] = 0;
						this.enemyShots[index][3] = 0;
					}
					// Returning on the first match means one player shot damages at most one enemy
					// shot.
					return true;
				}
			}
			hit = false;
		}
		return hit;
	}

	/**
	 * Deals beam damage only in boss mode, in laser phase, while bossAnim is on frame 16, the
	 * frame drawBoss paints the beam on. The box comes from the boss position and one screen
	 * height, and it is tested against the playerBox offset earlier in update. Damage and the
	 * defeat prompt follow the bullet-hit rules.
	 */
	private void checkLaserHit()
	{
		if (this.bossMode && this.phase == this.phaseLaser && this.bossAnim.frame == 16)
		{
			this.laserBox.set(this.bossX - 3, this.bossY, this.bossX + 3, this.bossY + Screen.height);
			if (this.laserBox.intersects(this.playerBox) && !Game.hero.invincible)
			{
				int damage = this.bossAttack - this.playerDefense;
				if (damage > 0)
				{
					Game.hero.hp -= damage;
				}
				this.playerHpPercent = Game.hero.hp * 100 / Game.hero.maxHp;
				if (Game.hero.hp <= 0)
				{
					Game.screen.messageBox.counter = 109;
					if (Game.majorVersion.equals("2") && !GameMenu.allStoryUnlocked)
					{
						Game.screen.messageBox.showConfirm("您还未开启关卡，是否免费原地复活？".toCharArray());
					}
					else
					{
						Game.screen.messageBox.showConfirm(StringTable.getInstance().get((short)132));
					}
				}
			}
		}
	}

	/**
	 * Adds one spoke of the boss burst at burstX/burstY. index & 15 selects one of 15 directions
	 * around a circle at about 7 px per tick; entry 16 is null, which addBullet ignores.
	 * Consecutive ticks rotate the direction: tick 35 gives entry 3, moving right (6, 0). Life 0
	 * means player shots cannot destroy these bullets.
	 */
	private void spawnBurst(int index)
	{
		int[][] spokes = {
			{this.burstX << 16 | this.burstY & 65535, 0, 0, 7, 0x01030001},
			{this.burstX << 16 | this.burstY & 65535, 0, 5, 5, 0x01030001},
			{this.burstX << 16 | this.burstY & 65535, 0, 6, 3, 0x01030001},
			{this.burstX << 16 | this.burstY & 65535, 0, 6, 0, 0x01030001},
			{this.burstX << 16 | this.burstY & 65535, 0, 6, -3, 0x01030001},
			{this.burstX << 16 | this.burstY & 65535, 0, 5, -5, 0x01030001},
			{this.burstX << 16 | this.burstY & 65535, 0, 3, -6, 0x01030001},
			{this.burstX << 16 | this.burstY & 65535, 0, 0, -7, 0x01030001},
			{this.burstX << 16 | this.burstY & 65535, 0, -3, -6, 0x01030001},
			{this.burstX << 16 | this.burstY & 65535, 0, -5, -5, 0x01030001},
			{this.burstX << 16 | this.burstY & 65535, 0, -6, -3, 0x01030001},
			{this.burstX << 16 | this.burstY & 65535, 0, -7, 0, 0x01030001},
			{this.burstX << 16 | this.burstY & 65535, 0, -6, 3, 0x01030001},
			{this.burstX << 16 | this.burstY & 65535, 0, -5, 5, 0x01030001},
			{this.burstX << 16 | this.burstY & 65535, 0, -3, 6, 0x01030001},
			null
		};
		this.addBullet(this.enemyShots, spokes[index & 15], this.enemyShotStart, this.enemyShotEnd);
	}

	/**
	 * In boss mode, draws the boss bar 60 px above the bottom with 30 px side margins and the boss
	 * name 20 px above it.
	 */
	private void drawBossHp(Graphics gc)
	{
		if (this.bossMode)
		{
			int barY = Screen.height - 60;
			this.drawBar(gc, 30, barY, Screen.width - 60, 5, this.bossHpPercent);
			BitmapFont.getInstance().drawCharsOutlined(gc, this.bossName, 30, barY - 20, 15343360, 0);
		}
	}

	/**
	 * 根据子弹运动方式，移动单颗子弹
	 */
	private void moveShot(int[] shot)
	{
		if (this.isInactive(shot))
		{
			return;
		}
		int xPos = (shot[0] >> 16) & 65535;
		int yPos = shot[0] & 65535;
		int dx = shot[2];
		int dy = shot[3];
		// A negative life marks a homing shot. It steps each axis toward the player by dx and dy
		// and snaps onto the player when within one step; e.g. x 100, playerX 104, dx 5 lands on
		// 104.
		boolean homing = shot[1] < 0;
		if (!homing)
		{
			// Masking y to 16 bits turns a shot that leaves the top into a large y (e.g. -5
			// becomes 65531), which isOffScreen treats as off-screen.
			shot[0] = (xPos + dx) << 16 | (yPos + dy) & 65535;
		}
		else
		{
			if (Math.abs(xPos - this.playerX) <= dx )
			{
				xPos = this.playerX;
			}
			else if (xPos > this.playerX )
			{
				xPos -= dx;
			}
			else if (xPos < this.playerX )
			{
				xPos += dx;
			}
			if (Math.abs(yPos - this.playerY) <= dy )
			{
				yPos = this.playerY;
			}
			else if (yPos > this.playerY )
			{
				yPos -= dy;
			}
			else if (yPos < this.playerY )
			{
				yPos += dy;
			}
			shot[0] = xPos << 16 | yPos & 65535;
		}
	}

	/**
	 * 移动子弹
	 */
	private void moveShots(int[][] shots, int start, int end)
	{
		if (this.countShots(shots, start, end) == 0)
		{
			return;
		}
		for (int index = start; index <= end; index++)
		{
			this.moveShot(shots[index]);
		}
	}

	/**
	 * Returns end - start + 1 when start < end and 0 or 1 from the slot's alive byte when they are
	 * equal; start > end is measured around the array end. Callers use it only to skip empty
	 * pools.
	 */
	private int countShots(int[][] shots, int start, int end)
	{
		int len;
		if (start < end )
		{
			len = end - start + 1;
		}
		else if (start == end )
		{
			if (this.isInactive(shots[start]))
			{
				len = 0;
			}
			else
			{
				len = 1;
			}
		}
		else
		{
			len = shots.length - 1 - start + 1 + end;
		}
		return len;
	}

	/**
	 * Loads the stage assets: the player animation on sequence 49, the background images, the
	 * falling-target effect animation, the player bullet and the hp icon. An exception is printed
	 * and swallowed, and fields after the failing call keep their previous values.
	 */
	private void loadStage()
	{
		Assets assets = Assets.getInstance();
		try
		{
			Registry.getInstance().load((short)1, this.playerAnim);
			this.playerAnim.sequence = 49;
			this.playerAnim.rewind();
			this.wallImage = assets.loadImage((short)195);
			this.rowImage = assets.loadImage((short)194);
			this.stripImage = assets.loadImage((short)196);
			// A fresh Animation2 replaces the constructor's instance before resource 16 loads into
			// it.
			this.effectAnim = new Animation2();
			Registry.getInstance().load((short)16, this.effectAnim);
			this.effectAnim.rewind();
			this.bulletImage = assets.loadImage((short)197);
			this.hpIcon = assets.loadImage((short)238);
			this.wallHalfWidth = this.wallImage.getWidth() >> 1;
			this.wallHeight = this.wallImage.getHeight();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Switches the boss phase and restarts bossAnim on the matching sequence: idle 0, attack 2,
	 * laser 3. Asking for the current phase does nothing, so repeated hits during an attack don't
	 * restart it.
	 */
	private void setPhase(int newPhase)
	{
		if (this.phase == newPhase)
		{
			return;
		}
		switch (newPhase)
		{
		case 0:
			this.bossAnim.sequence = 0;
			break;
		case 1:
			this.bossAnim.sequence = 2;
			break;
		case 2:
			this.bossAnim.sequence = 3;
			break;
		default:
			break;
		}
		this.phase = newPhase;
		this.bossAnim.rewind();
	}

	/**
	 * Draws the player bar at (20,20) with the hp icon anchored by its top-right corner (anchor
	 * 24) at (20,13), just left of the bar.
	 */
	private void drawPlayerHp(Graphics gc)
	{
		this.drawBar(gc, 20, 20, 100, 5, this.playerHpPercent);
		gc.drawImage(this.hpIcon, 20, 13, 24);
	}

	/**
	 * A shot is alive only while the top byte of shot[4] is nonzero; every deactivation clears it
	 * with & 0xffffff.
	 */
	private boolean isInactive(int[] shot)
	{
		return (shot[4] >> 24 & 255) == 0;
	}

	/**
	 * Loads the boss-fight assets: the player, boss (sequence 0) and aura animations, the
	 * background images and the bullet images; the burst reuses the boss bullet image. Exceptions
	 * are printed and swallowed, as in loadStage.
	 */
	private void loadBoss()
	{
		Assets assets = Assets.getInstance();
		try
		{
			Registry.getInstance().load((short)1, this.playerAnim);
			this.playerAnim.sequence = 49;
			this.playerAnim.rewind();
			Registry.getInstance().load((short)105, this.bossAnim);
			this.bossAnim.sequence = 0;
			this.bossAnim.rewind();
			Registry.getInstance().load((short)42, this.auraAnim);
			this.auraAnim.sequence = 1;
			this.auraAnim.rewind();
			this.wallImage = assets.loadImage((short)195);
			this.rowImage = assets.loadImage((short)194);
			this.stripImage = assets.loadImage((short)196);
			this.bossBulletImage = assets.loadImage((short)207);
			this.burstBulletImage = this.bossBulletImage;
			this.bulletImage = assets.loadImage((short)197);
			this.hpIcon = assets.loadImage((short)238);
			this.wallHalfWidth = this.wallImage.getWidth() >> 1;
			this.wallHeight = this.wallImage.getHeight();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * In the stage only, shows the kill count in red at (20, 50).
	 */
	private void drawKillCount(Graphics gc)
	{
		if (!this.bossMode)
		{
			gc.setColor(16711680);
			BitmapFont.getInstance().drawAlignedString(gc, "杀死个数:" + this.killCount, 20, 50, 0);
		}
	}

	/**
	 * Hands loaded images back to Assets and frees the boss and aura animations; update calls it
	 * when the fight is won.
	 */
	private void release()
	{
		Assets assets = Assets.getInstance();
		assets.release(this.wallImage);
		assets.release(this.rowImage);
		assets.release(this.bulletImage);
		assets.release(this.bossBulletImage);
		assets.release(this.extraImage);
		assets.release(this.burstBulletImage);
		this.bossAnim.releaseResources();
		this.auraAnim.releaseResources();
		assets.release(this.bossBulletImage);
	}

	/**
	 * Draws the boss and its effects and advances their animations here, so phase timing follows
	 * draw calls. When bossAnim reaches its last frame, a non-idle phase falls back to idle and
	 * idle loops.
	 */
	private void drawBoss(Graphics gc)
	{
		if (!this.bossMode)
		{
			return;
		}
		this.bossAnim.drawIfVisible(gc, -this.bossX, -this.bossY);
		if (this.phase == this.phaseLaser )
		{
			// The beam is drawn only on frame 16, the frame checkLaserHit damages on, as four
			// nested columns narrowing to an 18 px white core that starts 52 px above bossY.
			int top = this.bossY - 52;
			int left = this.bossX - 8;
			if (this.bossAnim.frame == 16 )
			{
				gc.setColor(14622755);
				gc.fillRect(left - 3, top, 24, Screen.height);
				gc.setColor(16479777);
				gc.fillRect(left - 2, top, 22, Screen.height);
				gc.setColor(16764771);
				gc.fillRect(left - 1, top, 20, Screen.height);
				gc.setColor(16777215);
				gc.fillRect(left, top, 18, Screen.height);
			}
		}
		if (this.phase == this.phaseAttack)
		{
			// step repeats every 17 ticks: steps 0-4, 7-11 and 13 upward each draw the aura at a
			// different offset from the boss, and 5, 6 and 12 draw none. Ticks up to 17 are used
			// directly, so tick 17 falls in the last window.
			int step;
			if (this.tick > 17)
			{
				step = this.tick % 17;
			}
			else
			{
				step = this.tick;
			}
			if (step < 5 )
			{
				this.auraAnim.drawIfVisible(gc, -this.bossX, -this.bossY + 50);
			}
			if (step >= 7 && step < 12 )
			{
				this.auraAnim.drawIfVisible(gc, -this.bossX - 30, -this.bossY + 30);
			}
			if (step > 12 )
			{
				this.auraAnim.drawIfVisible(gc, -this.bossX + 30, -this.bossY + 30);
			}
			if (this.auraAnim.isLastFrame())
			{
				this.auraAnim.reset();
			}
			else
			{
				this.auraAnim.advanceTick();
			}
		}
		if (this.bossAnim.isLastFrame())
		{
			if (this.phase != this.phaseIdle )
			{
				this.setPhase(this.phaseIdle);
			}
			else
			{
				this.bossAnim.reset();
			}
		}
		else
		{
			this.bossAnim.advanceTick();
		}
	}

	/**
	 * Applies the held direction each frame: -1 or 50 (key 2) is up, -3 or 52 (4) left, -4 or 54
	 * (6) right, -2 or 56 (8) down.
	 */
	private void handleKey()
	{
		switch (this.keyCode)
		{
		case -4:
		case 54:
			this.moveRight();
			break;
		case -3:
		case 52:
			this.moveLeft();
			break;
		case -2:
		case 56:
			this.moveDown();
			break;
		case -1:
		case 50:
			this.moveUp();
			break;
		default:
			break;
		}
	}

	/**
	 * Fills the backdrop colour, then tiles wall and strip rows from scrollOffset down to the
	 * bottom and from scrollOffset up to the top, alternating two drawing patterns per row. Each
	 * call advances the offsets, so on a 320 px screen scrollOffset cycles 0, 40, 80, 120, then
	 * wraps at 160.
	 */
	private void drawBackground(Graphics gc)
	{
		int rowStep = this.rowImage.getHeight();
		gc.setClip(0, 0, Screen.width, Screen.height);
		int stripWidth = this.stripImage.getWidth();
		int stripHeight = this.stripImage.getHeight();
		gc.setColor(11005157);
		gc.fillRect(0, 0, Screen.width, Screen.height);
		int y = this.scrollOffset;
		int row = 0;
		while (y < Screen.height)
		{
			if ((row & 1) == 1)
			{
				DrawUtil.drawRegion(gc, this.wallImage, 0, y, 0, 0, this.wallHalfWidth, this.wallHeight);
				DrawUtil.drawRegion(gc, this.wallImage, Screen.width - this.wallHalfWidth, y, this.wallHalfWidth, 0, this.wallHalfWidth, this.wallHeight);
				gc.drawImage(this.stripImage, 0, y, 0);
			}
			else
			{
				DrawUtil.drawRegion(gc, this.wallImage, Screen.width - this.wallHalfWidth, y, this.wallHalfWidth, 0, this.wallHalfWidth, this.wallHeight);
				DrawUtil.drawRegion(gc, this.wallImage, this.wallHalfWidth, 0, this.wallHalfWidth, this.wallHeight, 2, 0, y, 0);
				DrawUtil.drawRegion(gc, this.stripImage, 0, 0, stripWidth, stripHeight, 2, Screen.width, y, 24);
			}
			y += rowStep;
			row++;
		}
		// The upward pass draws each row wallHeight above upY, filling the band between the top
		// edge and scrollOffset.
		int upY = this.scrollOffset;
		int upRow = 1;
		while (upY >= 0)
		{
			if ((upRow & 1) == 1)
			{
				DrawUtil.drawRegion(gc, this.wallImage, 0, upY - this.wallHeight, 0, 0, this.wallHalfWidth, this.wallHeight);
				DrawUtil.drawRegion(gc, this.wallImage, Screen.width - this.wallHalfWidth, upY - this.wallHeight, this.wallHalfWidth, 0, this.wallHalfWidth, this.wallHeight);
				gc.drawImage(this.stripImage, 0, upY - this.wallHeight, 0);
			}
			else
			{
				DrawUtil.drawRegion(gc, this.wallImage, Screen.width - this.wallHalfWidth, upY - this.wallHeight, this.wallHalfWidth, 0, this.wallHalfWidth, this.wallHeight);
				DrawUtil.drawRegion(gc, this.wallImage, this.wallHalfWidth, 0, this.wallHalfWidth, this.wallHeight, 2, 0, upY - this.wallHeight, 0);
				DrawUtil.drawRegion(gc, this.stripImage, 0, 0, stripWidth, stripHeight, 2, Screen.width, upY - this.wallHeight, 24);
			}
			upY -= rowStep;
			upRow++;
		}
		this.scrollOffset += this.scrollSpeed;
		this.slowScrollOffset += this.slowScrollSpeed;
		if (this.scrollOffset >= Screen.height >> 1)
		{
			this.scrollOffset = 0;
		}
		if (this.slowScrollOffset >= Screen.height >> 1)
		{
			this.slowScrollOffset = 0;
		}
	}

	/**
	 * Steps 10 px only while playerY is below Screen.height - 10, so the last step can land up to
	 * 9 px past that limit.
	 */
	private void moveDown()
	{
		if (this.playerY < Screen.height - 10)
		{
			this.playerY += this.moveStepY;
		}
	}

	/**
	 * Draws the player and, while invincible with no menu or dialog up, the hero's aura.
	 * GameCanvas.frameCount advances here on those frames, and invincibility ends once frameCount
	 * - invincibleStart reaches invincibleDuration.
	 */
	private void drawPlayer(Graphics gc)
	{
		this.playerAnim.drawIfVisible(gc, -this.playerX, -this.playerY);
		if (Game.hero.invincible && !Game.gameMenu.isBusy() && !Game.screen.messageBox.isActive())
		{
			GameCanvas.frameCount++;
			Game.hero.auraFront.posX = 0;
			Game.hero.auraFront.posY = 0;
			Game.hero.auraFront.drawIfVisible(gc, -this.playerX, -this.playerY);
			Game.hero.auraFront.update();
			if (GameCanvas.frameCount - Game.hero.invincibleStart >= Game.hero.invincibleDuration)
			{
				Game.hero.invincible = false;
				Game.hero.invincibleStart = 0;
				Game.hero.invincibleDuration = 0;
			}
		}
	}

	/**
	 * Steps left while x exceeds wallHalfWidth + 10, so the player stops between wallHalfWidth + 1
	 * and wallHalfWidth + 10.
	 */
	private void moveLeft()
	{
		if (this.playerX > this.wallHalfWidth + 10)
		{
			this.playerX -= this.moveStepX;
		}
	}

	private void moveRight()
	{
		if (this.playerX < Screen.width - 10 - this.wallHalfWidth)
		{
			this.playerX += this.moveStepX;
		}
	}

	private void moveUp()
	{
		if (this.playerY > 10)
		{
			this.playerY -= this.moveStepY;
		}
	}

	/**
	 * Stage: (tick & 31) < 2 with an even tick holds only on multiples of 32, so five targets drop
	 * every 32 ticks. Boss, from tick 30: six seven-bullet volleys on even ticks 0-10 of every 32,
	 * a burst start whenever bit 64 is clear and none is active, and laser on multiples of 100.
	 * Spokes fire in the first 64 of every 256 ticks, and the boss sways left on ticks 0-9 and
	 * right on 10-19 of every 50.
	 */
	private void updateAttacks()
	{
		if (!this.bossMode)
		{
			if ((this.tick & 31) < 2 && (this.tick & 1) == 0)
			{
				this.spawnFallingShots();
			}
		}
		else if (this.tick >= 30)
		{
			if ((this.tick & 31) < 12 && (this.tick & 1) == 0)
			{
				this.spawnBossVolley();
			}
			if ((this.tick & 64) == 0 && !this.burstActive)
			{
				this.startBurst();
			}
			if (this.tick % 100 == 0)
			{
				this.setPhase(this.phaseLaser);
			}
			if (this.burstActive && (this.tick & 255) < 64)
			{
				this.spawnBurst(this.tick & 31);
			}
			if (this.tick % 50 < 10)
			{
				this.swayLeft();
			}
			else if (this.tick % 50 < 20)
			{
				this.swayRight();
			}
		}
	}

	/**
	 * Moves the boss 5 px left, clamped 10 px left of centre; swayRight mirrors it, so bossX stays
	 * within centre ± 10.
	 */
	private void swayLeft()
	{
		this.bossX -= 5;
		if (this.bossX < (Screen.width >> 1) - 10)
		{
			this.bossX = (Screen.width >> 1) - 10;
		}
	}

	private void swayRight()
	{
		this.bossX += 5;
		if (this.bossX > (Screen.width >> 1) + 10)
		{
			this.bossX = (Screen.width >> 1) + 10;
		}
	}

	/**
	 * Does nothing more while the hero has no hp, and ends the fight at once when the boss is at 0
	 * hp. Otherwise it fires, schedules attacks, advances tick, moves shots, refreshes boxes,
	 * resolves hits and the laser, then compacts the pools. That order makes collisions use this
	 * frame's positions and removes dead shots before drawing.
	 */
	private void update()
	{
		this.playerHpPercent = Game.hero.hp * 100 / Game.hero.maxHp;
		if (Game.hero.hp <= 0)
		{
			return;
		}
		if (this.bossMode && this.bossHp <= 0)
		{
			Game.setVar("游戏通过", 1);
			GameCanvas.popScreen();
			Game.screen.miniGameOpen = false;
			if (Game.screen.waitingScript != null)
			{
				Game.screen.waitingScript.onCallback(0, 0, null);
			}
			this.release();
		}
		else
		{
			// Every other tick, three shots fire: left and right 10 px either side at playerY -
			// 10, and the centre at playerY - 20.
			if ((this.tick & 1) == 0)
			{
				this.leftShotX = this.playerX - 10 << 16;
				this.rightShotX = this.playerX + 10 << 16;
				this.centerShotY = this.playerY - 20;
				this.sideShotY = this.playerY - 10;
				this.leftShot[0] = this.leftShotX | this.sideShotY;
				this.rightShot[0] = this.rightShotX | this.sideShotY;
				this.centerShot[0] = this.playerX << 16 | this.centerShotY;
				this.addBullet(this.playerShots, this.leftShot, this.playerShotStart, this.playerShotEnd);
				this.addBullet(this.playerShots, this.centerShot, this.playerShotStart, this.playerShotEnd);
				this.addBullet(this.playerShots, this.rightShot, this.playerShotStart, this.playerShotEnd);
			}
			this.updateAttacks();
			this.tick++;
			this.moveShots(this.enemyShots, this.enemyShotStart, this.enemyShotEnd);
			this.moveShots(this.playerShots, this.playerShotStart, this.playerShotEnd);
			if (this.bossMode)
			{
				// Each box is refetched before its offset, so the translation applies once per
				// frame instead of accumulating.
				this.bossAnim.getLayerRect(this.bossBox);
			}
			this.playerAnim.getLayerRect(this.playerBox);
			this.playerBox.offset(this.playerX, this.playerY);
			if (!this.bossBox.isEmpty())
			{
				this.bossBox.offset(this.bossX, this.bossY);
			}
			this.checkHits(this.enemyShots, this.enemyShotStart, this.enemyShotEnd);
			this.checkHits(this.playerShots, this.playerShotStart, this.playerShotEnd);
			this.checkLaserHit();
			this.removeDeadShots();
			// Stage win: killCount reaching killTarget (15) ends the minigame the same way a boss
			// kill does.
			if (this.bossMode && this.bossHp < 0 || !this.bossMode && this.killCount >= this.killTarget)
			{
				Game.setVar("游戏通过", 1);
				GameCanvas.popScreen();
				Game.screen.miniGameOpen = false;
				if (Game.screen.waitingScript != null)
				{
					Game.screen.waitingScript.onCallback(0, 0, null);
				}
				this.release();
			}
		}
	}

	/**
	 * Anchors the burst 52 px above the boss's current position, the same point volleys fire from,
	 * and resets burstValue.
	 */
	private void startBurst()
	{
		this.burstActive = true;
		this.burstX = this.bossX;
		this.burstY = this.bossY - 52;
		this.burstValue = this.burstInitialValue;
	}

	/**
	 * Fires a fan of seven type-2 bullets from 52 px above the boss, falling 20 px per tick with
	 * horizontal speeds 0, ±5, ±10 and ±20. Life 0 means player shots cannot destroy them.
	 */
	private void spawnBossVolley()
	{
		int origin = this.bossX << 16 | this.bossY - 52;
		int[][] volley = {
			{origin, 0, 5, 20, 0x01020001},
			{origin, 0, -5, 20, 0x01020001},
			{origin, 0, 0, 20, 0x01020001},
			{origin, 0, 20, 20, 0x01020001},
			{origin, 0, -20, 20, 0x01020001},
			{origin, 0, 10, 20, 0x01020001},
			{origin, 0, -10, 20, 0x01020001}
		};
		for (int n = 0; n < volley.length; n++)
		{
			this.addBullet(this.enemyShots, volley[n], this.enemyShotStart, this.enemyShotEnd);
		}
	}

	/**
	 * Compacts each pool by swap-removal: an inactive or off-screen shot is overwritten by the
	 * last one, the last slot is deactivated, end shrinks and the same index is rechecked. E.g.
	 * with end 5 and slot 2 dead, slot 5 moves to 2 and end becomes 4. Order is not kept, and a
	 * dead last slot is only deactivated, giving the empty state.
	 */
	private void removeDeadShots()
	{
		for (int index = this.playerShotStart; index <= this.playerShotEnd; index++)
		{
			if (this.isInactive(this.playerShots[index]) || this.isOffScreen(this.playerShots[index]))
			{
				if (index < this.playerShotEnd)
				{
					System.arraycopy(this.playerShots[this.playerShotEnd], 0, this.playerShots[index], 0, this.playerShots[index].length);
					this.playerShots[this.playerShotEnd][4] &= 0xffffff;
					this.playerShotEnd--;
					index--;
				}
				else
				{
					this.playerShots[this.playerShotEnd][4] &= 0xffffff;
				}
			}
		}
		for (int index = this.enemyShotStart; index <= this.enemyShotEnd; index++)
		{
			if (this.isInactive(this.enemyShots[index]) || this.isOffScreen(this.enemyShots[index]))
			{
				if (index < this.enemyShotEnd)
				{
					System.arraycopy(this.enemyShots[this.enemyShotEnd], 0, this.enemyShots[index], 0, this.enemyShots[index].length);
					this.enemyShots[this.enemyShotEnd][4] &= 0xffffff;
					this.enemyShotEnd--;
					index--;
				}
				else
				{
					this.enemyShots[this.enemyShotEnd][4] &= 0xffffff;
				}
			}
		}
	}

	/**
	 * Sends a key to the dialog first, then to a busy menu, and only otherwise records it as the
	 * held direction.
	 */
	public void keyPressed(int keyCode)
	{
		if (Game.screen.messageBox.isActive() )
		{
			Game.screen.messageBox.onKeyPressed(keyCode);
		}
		else if (Game.gameMenu != null && Game.gameMenu.isBusy() )
		{
			Game.gameMenu.handleKeyPressed(keyCode);
		}
		else
		{
			this.keyCode = keyCode;
		}
	}

	/**
	 * Clears the direction only if the released key is the held one, so releasing another key
	 * doesn't stop movement.
	 */
	public void keyReleased(int keyCode)
	{
		if (this.keyCode == keyCode)
		{
			this.keyCode = 0;
		}
	}

	public void pointerPressed(int xPos, int yPos)
	{
		if (Game.screen.messageBox.isActive() )
		{
			Game.screen.messageBox.onTouch(xPos, yPos);
		}
		else if (Game.gameMenu != null && Game.gameMenu.isBusy() )
		{
			Game.gameMenu.handlePointerPressed(xPos, yPos);
		}
		else
		{
			// 按屏幕对角线划分上下左右四个区域
			if (Game.hitTest(xPos, yPos, 0, 0, Screen.width, Screen.height))
			{
				// Above both diagonals is up, right of the main diagonal but below the other is
				// right, left of it and above the other is left, and the rest is down. E.g. on
				// 240x320 a tap at (200,160): 200 >= 240*160/320 = 120, but 160 > 320*40/240 = 53,
				// giving right (-4).
				if (xPos >= Screen.width * yPos / Screen.height && yPos <= Screen.height * (Screen.width - xPos) / Screen.width )
				{
					this.keyCode = -1;
				}
				else if (xPos >= Screen.width * yPos / Screen.height )
				{
					this.keyCode = -4;
				}
				else if (xPos < Screen.width * yPos / Screen.height && yPos <= Screen.height * (Screen.width - xPos) / Screen.width )
				{
					this.keyCode = -3;
				}
				else
				{
					this.keyCode = -2;
				}
			}
		}
	}

	/**
	 * keyCode stays set until its key or the pointer is released, so a held direction moves the
	 * player 10 px every frame. Game state only advances while no dialog or popup is shown.
	 */
	public void paint(Graphics gc)
	{
		this.handleKey();
		if (!Game.screen.messageBox.isActive() && !Game.gameMenu.isBusy() )
		{
			this.update();
		}
		// Draw order layers the background, boss, enemy shots, player shots and player, then the
		// HUD; dialog and menu overlays are painted last.
		this.drawBackground(gc);
		this.drawBoss(gc);
		this.drawShots(gc, this.enemyShots, this.enemyShotStart, this.enemyShotEnd);
		this.drawShots(gc, this.playerShots, this.playerShotStart, this.playerShotEnd);
		this.drawPlayer(gc);
		this.drawKillCount(gc);
		this.drawBossHp(gc);
		this.drawPlayerHp(gc);
		if (Game.screen.messageBox.isActive() && !Game.gameMenu.isBusy())
		{
			Game.screen.messageBox.update();
			Game.screen.messageBox.draw(gc);
		}
		// With a busy menu the dialog is painted over it; the earlier block skips the dialog in
		// that case, so it is drawn once.
		if (Game.gameMenu.isBusy())
		{
			Game.gameMenu.paint(gc);
			if (Game.screen.messageBox.isActive())
			{
				Game.screen.messageBox.update();
				Game.screen.messageBox.draw(gc);
			}
		}
	}

	/**
	 * Copies a template into a pool slot and stores the new range for the pool chosen by the
	 * shot's enemy flag, so callers must pass the matching pool and its current range. An empty
	 * pool takes the shot in place; otherwise it goes to end + 1, written only while end + 1 is
	 * below shots.length - 1. Because values are copied, templates can be edited and reused.
	 */
	public void addBullet(int[][] shots, int[] shot, int start, int end)
	{
		if (shot == null )
		{
			return;
		}
		boolean enemy = (shot[4] & 255) == 1;
		if (start == end && (shots[start][4] >> 24) == 0 )
		{
			System.arraycopy(shot, 0, shots[start], 0, shot.length);
		}
		else
		{
			end++;
			if (end < shots.length - 1)
			{
				System.arraycopy(shot, 0, shots[end], 0, shot.length);
			}
		}
		if (enemy)
		{
			this.enemyShotStart = start;
			this.enemyShotEnd = end;
		}
		else
		{
			this.playerShotStart = start;
			this.playerShotEnd = end;
		}
	}

	/**
	 * Reads x and y as unsigned 16-bit values, so a coordinate that went negative shows up near
	 * 65535 and fails the upper bound instead of the < 0 test.
	 */
	boolean isOffScreen(int[] shot)
	{
		int xPos = (shot[0] >> 16) & 65535;
		int yPos = shot[0] & 65535;
		return xPos < 0 || xPos >= Screen.width
				|| yPos < 0 || yPos >= Screen.height;
	}

	/**
	 * Any release stops movement, whichever quadrant set it.
	 */
	public void pointerReleased(int xPos, int yPos)
	{
		this.keyCode = 0;
	}
}
