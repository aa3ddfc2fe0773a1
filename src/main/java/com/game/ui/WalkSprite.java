/*
 * Drives a moving effect sprite configured by an ItemData. bind takes the animation and speeds,
 * and start (also called by setDirection and attachTo) loads frames and the first sequence.
 * updateAi runs each tick: once started it switches to the end animation, it deactivates the
 * sprite when it leaves the view, and otherwise it moves the sprite and expires it after
 * config.lifetime. Movement is either a fixed diagonal chosen by direction or, for multiUse
 * configs, homing onto the hero until contact. A finishing sprite reports once to ownerScript and
 * then clears it.
 */
package com.game.ui;

import javax.microedition.lcdui.Graphics;

/**
 * 行走/攻击精灵. 
 * 
 *
 */
public class WalkSprite extends BaseSprite {
	int speedX;
	int speedY;
	/**
	 * Set on first contact in onHitHero; updateAi then switches to the end animation.
	 */
	boolean started;
	long startTime;
	/**
	 * Selects which direction table applyMovement uses and whether clampSpeed reorders the speeds.
	 * steerTowardTarget sets it.
	 */
	boolean clampMode;
	ItemData config;
	boolean active;
	// damage dealt on a hit; hitDamage doubles it
	int damage;
	/** The monster that shot this sprite. */
	Monster source;

	public WalkSprite() {
		 this.clampMode = true;
		 this.active = true;
	}

	private void moveToward() {
		/**
		 * 不断的向英雄移动位置...
		 * 不断改变移动的方向.
		 */
		int nextY = 0;
		int nextX = 0;
		int heroX = Game.hero.posX;
		int heroY = Game.hero.posY;
		int originalX = this.speedX;
		int originalY = this.speedY;

		int deltaX = Math.abs(heroX - this.posX);
		int deltaY = Math.abs(heroY - this.posY);

		// During the first second, the axis with less distance to cover gets a proportional speed
		// so the sprite heads straight at the hero. For example, deltaX 30, deltaY 60 and speed 6
		// give speedX 3. The divisor is the larger delta, so it is at least 1.
		if (GameCanvas.lastUpdateTime - this.startTime < 1000L) {
			if (deltaX < deltaY)
				this.speedX = Math.abs(heroX - this.posX) * this.speedX
						/ Math.abs(heroY - this.posY);
			if (deltaY < deltaX)
				this.speedY = Math.abs(heroY - this.posY) * this.speedY
						/ Math.abs(heroX - this.posX);
		}
		// When the remaining gap fits in one step, the coordinate snaps to the hero's, so the
		// sprite arrives exactly.
		if (deltaX > this.speedX) {
			if (heroX > this.posX) {
				nextX = this.posX + this.speedX;
			} else {
				nextX = this.posX - this.speedX;
			}

		} else {
			nextX = heroX;
		}

		if (deltaY > this.speedY) {
			if (heroY > this.posY) {
				nextY = this.posY + this.speedY;
			} else {
				nextY = this.posY - this.speedY;
			}

		} else {
			nextY = heroY;
		}

		// Restoring the speeds stops the scaling from compounding across ticks. Contact happens
		// only once both axes have snapped.
		if ((nextX != heroX) || (nextY != heroY)) {
			this.speedX = originalX;
			this.speedY = originalY;
			Game.upperLayer.reschedule(this, nextX, nextY);
		} else {
			// Outside a script the hero takes the hit. Inside one, only the owner script gets the
			// callback.
			if (Game.script == null) {
				Game.hero.onHitBy(this);
			} else {
				if (this.ownerScript != null) {
					this.ownerScript.onCallback(deltaY, this.direction, this.tag);
					this.ownerScript = null;
				}
			}
			this.active = false;
		}
	}

	@Override
	public void step() {
		byte originalFrame = this.frame;
		update();
		//当前帧发生了变化...
		if (this.frame != originalFrame) {
			// The screen receives the new frame's scene action when it is non-negative. Checking
			// only on a frame change fires it once per frame.
			int frameIndex = this.animation.sceneActionAt(this.actionStep, this.frame);
			if (frameIndex >= 0) {
				Game.screen.handleSceneAction(frameIndex);
			}
		}
	}

	/**
	 * 设置精灵行走方向...
	 * @param direction
	 */
	public void setDirection(int direction) {
		this.direction = direction;
		start();
	}

	/**
	 * 根据参数更新配置数据动作数据.
	 * 
	 * @param config
	 */
	public void bind(ItemData config) {
		this.config = config;
		// Speeds come from animation values 0 and 2. start reads animation, so bind must run
		// first.
		this.speedX = config.animation.getValue(0); //速度X
		this.speedY = config.animation.getValue(2); //速度Y
		this.animation = config.animation;
	}

	/**
	 * Follow. 
	 * 
	 * @param target
	 */
	public void follow(Animation2 target) {
		if (this.config.hidden) {
			// A hidden sprite goes to screen centre 50 pixels up, a fixed one to 2 pixels below
			// the hero, and any other onto target.
			int viewX = (Screen.width >> 1) + Game.screen.viewX;
			int viewY = (Screen.height >> 1) + Game.screen.viewY - 50;
			Game.upperLayer.reschedule(this, viewX, viewY);
		} else if (this.config.fixed) {
			int viewX = Game.hero.posX;
			int viewY = Game.hero.posY + 2;
			Game.upperLayer.reschedule(this, viewX, viewY);
		} else {
			Game.upperLayer.reschedule(this, target.posX, target.posY);
			if ((!this.config.special) && (this.config.visible))
				this.direction = 1;
		}
	}

	//标记时绘制一条通往首个精灵的红线
	@Override
	public void drawIfVisible(Graphics dst, int viewX, int viewY) {
		if (this.config.isFlagged()) {
			BaseSprite frontSprite = (BaseSprite) GameState.getInstance().sprites.elementAt(0);
			dst.setColor(0x00FF0000);
			dst.drawLine(this.posX - viewX, this.posY - viewY, frontSprite.posX - viewX, frontSprite.posY - viewY);
		}
		drawSprite(dst, viewX, viewY);
	}

	public boolean onHitHero(Hero hero) {
		// Only the first contact counts. The hero gets a rolled copy of the config's effect unless
		// one is still active, and the call always returns false.
		if ((this.config.visible) && (!this.started)) {
			
			if ((Game.hero.activeEffect == null)
					|| (!Game.hero.activeEffect.active)) {
				Game.hero.activeEffect = this.config.detail.rollCopy();
			}
			this.started = true;
			if ((!this.config.hidden) && (!this.config.fixed))
				Game.upperLayer.reschedule(this, Game.hero.posX, Game.hero.posY);
		}
		return false;
	}


	/**
	 * 当前动作序列播放结束时进入下一步.
	 */
	@Override
	void restartCycle() {
		// Finishing the end animation ends the sprite. Otherwise each finished step advances to
		// the next action step's sequence, and after the last step the base cycle restarts.
		if (this.animation == this.config.endAnimation) {
			this.active = false;
		} else if (this.actionStep < this.animation.stepCount - 1) {
			this.actionStep++;
			this.sequence = this.animation.lookup(this.direction, this.actionStep);
			reset();
			this.animation.apply(this);
		} else {
			this.animation.apply(this);
			reset();
			super.restartCycle();
		}
	}

	/**
	 * 更新精灵状态.
	 */
	@Override
	public void updateAi() {
		if (!this.active)
			return;

		// State 7 marks the switch to endAnimation so it happens only once. The return skips movement
		// for that tick.
		if ((this.started) && (this.state != 7)) { 
			
			if ((this.config.endAnimation != null)
					&& (!this.config.endAnimation.isEmpty())) {
				this.state = 7;
				this.animation = this.config.endAnimation;
				resetFrame();
				return;
			}
			
			if (!this.config.hidden) {
			
			}
		}
		
		int deltaX = this.posX - Game.screen.viewX ;
		int deltaY = this.posY - Game.screen.viewY ;
		
		// Only visible, non-hidden sprites are culled. The view box includes its far edges, so
		// deltaX equal to Screen.width still counts as inside.
		if ((this.config.visible) &&
				(!this.config.hidden) &&
				((deltaX < 0) || (deltaX > Screen.width) || 
						(deltaY < 0) || (deltaY > Screen.height))) { 
			//屏幕范围外
			this.active = false;
			if (this.ownerScript != null) {
				this.ownerScript.onCallback(deltaY, this.direction, this.tag);
				this.ownerScript = null; 
			}
		} else {

			applyMovement();

			// Lifetime is config.lifetime measured against mapFrameCount. The active check skips this
			// block when moveToward already finished the sprite this tick.
			if ((GameCanvas.mapFrameCount - this.startTime >= this.config.lifetime)
					&& (this.active)) {
				if (!this.config.visible) {
					// For invisible configs, ids 41 to 43 fire scene action 0 and unfreeze the
					// scene, and ids 15 to 17 clear artifactAuraPlaying.
					if ((this.config.id >= 41) && (this.config.id <= 43)) {
						Game.screen.handleSceneAction(0);

						Game.screen.sceneFrozen = false;
					}

					if ((this.config.id >= 15) && (this.config.id <= 17)) {
						Game.screen.artifactAuraPlaying = false;
					}
				}

				this.active = false;
				if ((this.config.id == 15)
						&& (Game.screen.bossPending)
						&& (Game.screen.equipStep == 20)) {
					Game.screen.equipStep = 3;
					Game.screen.showUltimateHint();
					Game.screen.lessonScript = null;
				}

				if (this.ownerScript != null) {
					this.ownerScript.onCallback(deltaY, this.direction, this.tag);
					this.ownerScript = null;
				}
			}
		}
		
	}

	/**
	 * Records the monster that shot this sprite, and starts the sprite in its direction.
	 */
	public void attachTo(Monster monster) {
		this.source = monster;
		start();
	}

	int hitDamage() {
		return this.damage * 2;
	}

	protected void applyMovement() {
		int deltaX = 0;
		int deltaY = 0;
		clampSpeed();
		if (this.config.multiUse) {
			moveToward();
		} else {
			if (this.clampMode) {
				// Clamp table: direction 0 moves right-up, 1 and 3 right-down, and 2 left-down.
				switch (this.direction) {
				case 0:
					deltaX += this.speedX;
					deltaY -= this.speedY;
					break;
				case 1:
					deltaX += this.speedX;
					deltaY += this.speedY;
					break;
				case 2:
					deltaX -= this.speedX;
					deltaY += this.speedY;
					break;
				case 3:
					deltaX += this.speedX;
					deltaY += this.speedY;
				}
			} else {
				// Quadrant table matching steerTowardTarget: direction 0 moves left-up, 1
				// right-down, 2 left-down and 3 right-up.
				switch (this.direction) {
				case 0:
					deltaX -= this.speedX;
					deltaY -= this.speedY;
					break;
				case 1:
					deltaX += this.speedX;
					deltaY += this.speedY;
					break;
				case 2:
					deltaX -= this.speedX;
					deltaY += this.speedY;
					break;
				case 3:
					deltaX += this.speedX;
					deltaY -= this.speedY;
				}

			}

			this.targetX = (this.posX + deltaX);
			this.targetY = (this.posY + deltaY);
			
			Game.upperLayer.reschedule(this, this.targetX, this.targetY);
		}
	}

	/**
	 * 设置精灵行走速度...
	 */
	public void clampSpeed() {
		int xSpeed = this.speedX;
		int ySpeed = this.speedY;

		// Directions 0 and 1 put the smaller speed on X and the larger on Y; directions 2 and 3 do
		// the reverse. For example, speeds 8 and 3 with direction 0 become speedX 3 and speedY 8.
		if (this.clampMode) {
			switch (this.direction) {
			case 0:
			case 1:
				this.speedX = (xSpeed > ySpeed ? ySpeed : xSpeed);
				this.speedY = (xSpeed < ySpeed ? ySpeed : xSpeed);
				break;
			case 2:
			case 3:
				this.speedX = (xSpeed < ySpeed ? ySpeed : xSpeed);
				this.speedY = (xSpeed > ySpeed ? ySpeed : xSpeed);
			}

		}

		// A homing sprite with one zero speed copies the other, so moveToward moves it on both
		// axes.
		if (this.config.multiUse) {
			this.speedX = (this.speedX == 0 ? this.speedY : this.speedX);
			this.speedY = (this.speedY == 0 ? this.speedX : this.speedY);
		}
	}

	/**
	 * 根据与英雄的相对位置设置精灵行走方向以及速度.
	 */
	public void steerTowardTarget() {
		if ((this.config.visible) && (!this.config.multiUse)
				&& (this.config.special)) {
			int dx = Game.hero.posX - this.posX;
			int dy = Game.hero.posY - this.posY;

			int absDx = Math.abs(dx);
			int absDy = Math.abs(dy);
			// Zero distances become 1 so the ratio divisions below cannot divide by zero.
			if (absDx == 0) {
				absDx++;
			}
			if (absDy == 0) {
				absDy++;
			}
			
			this.clampMode = true;
			// Equal non-zero speeds switch to quadrant mode. Two zero speeds leave the sprite
			// untouched.
			if (this.speedX == this.speedY) {
				if (this.speedX == 0) {
					return;
				}
				this.clampMode = false;
			}

			if (this.clampMode) {
				clampSpeed();
				// Direction 0 rescales speedX by the dx:dy ratio and direction 2 rescales speedY,
				// each signed toward the hero. Directions 1 and 3 keep the clamped speeds.
				switch (this.direction) {
				case 0:
					this.speedX = (this.speedY * absDx / absDy);
					this.speedX = (Game.hero.posX - this.posX > 0 ? this.speedX
							: -this.speedX);
					break;
				case 2:
					this.speedY = (this.speedX * absDy / absDx);
					this.speedY = (Game.hero.posY - this.posY > 0 ? this.speedY
							: -this.speedY);
				}
			} else {
				// setDirection also calls start, reloading frames and resetting the action step. A
				// zero dx or dy falls through to direction 1.
				if ((dx < 0) && (dy < 0))
					setDirection(0);
				else if ((dx < 0) && (dy > 0))
					setDirection(2);
				else if ((dx > 0) && (dy < 0))
					setDirection(3);
				else {
					setDirection(1);
				}
				// Scales the speed on the longer axis by the distance ratio. For example, absDx
				// 40, absDy 10 and speed 4 give speedX 16.
				if (absDx > absDy)
					this.speedX = (this.speedY * absDx / absDy);
				else
					this.speedY = (this.speedX * absDy / absDx);
			}
		}
	}

	
	public void start() {
		Registry.getInstance().load(this.animation.framesId, this);
		this.actionStep = 0;
		this.sequence = this.animation.lookup(this.direction, 0);
		reset();
	}
}
