/*
 * Monster is a map enemy that lives in one of three layers and takes damage from the hero's
 * strikes and from shots. Its Role template's dead and hidden flags choose the layer: upperLayer,
 * lowerLayer or actorLayer. A non-fatal hit moves it to state 4, and restartCycle returns it to
 * state 2 when that animation ends. A fatal hit moves it to state 5 or 7, and the end of that
 * animation sets the sleeping bit. updateAi then reacts to the bit by stunning the monster,
 * running walkScript and dropping rewards. load must run before anything that reads template, and
 * save writes the same fields in the same order that load reads them.
 */
package com.game.ui;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Monster extends BaseSprite {
   /**
    * Set by load through GameState.loadTemplate. Its parts supply the animation for each state,
    * its flags pick the layer and the movement rules, and releaseTemplate sets it to null.
    */
   Role template;
   public String label;
   public int level;
   /**
    * resetStats reads this as consecutive groups of ten entries, one group per move type, so
    * statTable.length / 10 is the number of groups.
    */
   public static final int[] statTable = new int[]{2500, 1, 20, 1, 25, 1, 500, 0, 0, 0, 0, 180000, 0, 280, 0, 100, 4000, 0, 0, 0, 0, 250000, 50, 250, 0, 200, 7000, 0, 0, 0, 0, 600000, 800, 0, 500, 1, 10000, 0, 0, 0, 1000000, 0, 850, 0, 800, 1, 20000, 0, 0, 0, 0, 25000, 0, 50, 0, 25, 500, 0, 0, 0, 400, 100, 25, 6, 6, 4, 14, 6, 5, 600, 600, 100, 30, 10, 4, 6, 22, 8, 5, 600, 1000, 900, 40, 12, 16, 4, 80, 10, 0, 0, 0, 5000, 30, 40, 50, 0, 7, 10, 0, 0, 0, 200000, 0, 400, 0, 250, 0, 0, 0, 0, 0, 2000, 0, 0, 0, 0, 0, 0, 0, 0, 500, 1200, 250, 0, 18, 3, 20, 7, 8, 0, 0, 500, 1200, 250, 0, 18, 3, 20, 7, 8, 0, 0};
   /**
    * Multiplies the per-tier entries in resetStats. load reads it as a byte and save writes it as
    * a byte.
    */
   int tier;
   /**
    * Packed by load, setHome and setScript(…, 2), and unpacked by respawn and save. Only the low
    * 16 bits of each coordinate survive the round trip.
    */
   int homePos;
   /**
    * Holds one bit per flag: 1 solid, 2 blocking, 4 shadowed, 8 busy, 16 sleeping, 32 active, 64
    * invincible and 128 stunned. The clear masks keep only the low eight bits.
    */
   int flags;
   boolean spawned;
   /**
    * drawIfVisible plays this in place of the body while dead is set.
    */
   Animation2 deathAnimation = new Animation2();
   /**
    * Kept between 0 and 100 by updateHpPercent and setHp. While the monster is bound to a target,
    * onAttacked compares it with 30.
    */
   int hpPercent = 100;
   /**
    * Set by onHitBy when one of three weapon ids lands the killing shot, and cleared when the kill
    * comes from onAttacked. dropRewards reads it.
    */
   private boolean finisherKill;
   /**
    * setScript and getScript map types 0 to 3 onto the idle, walk, attack and hurt scripts, and
    * load and save keep them in that order. walkScript also runs when the monster goes to sleep
    * after dying.
    */
   ScriptPlayer idleScript;
   ScriptPlayer walkScript;
   ScriptPlayer attackScript;
   ScriptPlayer hurtScript;
   ScriptPlayer deathScript;
   /**
    * A roll of the hero's chargeEffect, applied each tick while hp is above 0. Types 2 and 3 lock
    * the target, and updateAi drops the lock once the effect is no longer active.
    */
   StatusEffect hitEffect;
   StatusEffect deathEffect;
   /**
    * When false, hits count only while the hero's equipment slot 2 holds an item whose template id
    * equals weaponId. Any other hit hands fallbackScript to Game.script and stops there.
    */
   boolean scripted = true;
   ScriptPlayer fallbackScript;
   short weaponId;
   final int homeIndex = -1;
   /**
    * -1 means the monster is unbound. A bound, scripted monster cannot be killed before
    * GameScreen2.faBaoLessonDone, and onHitBy accepts only shots whose source has the same index.
    */
   int targetIndex = -1;
   // ItemData id of the shot an attack launches (0 = none), set by the AI before the attack
   int attackId;
   boolean canAct;
   boolean canMove;
   javax.microedition.lcdui.Image icon;
   long nextTick;
   long lastTick;
   /**
    * Half of this is subtracted from each raw hit in onAttacked and onHitBy.
    */
   int defense;
   int expReward;
   /**
    * getAttackPower adds bonusPercent to the attack only while this is 6.
    */
   int statusType;
   int bonusPercent;
   boolean stateRunning;
   // set while an attack (ActorScript action 6) touches the hero; the world clears it when it lands
   boolean striking;
   int actionFrames;
   int stateStep;
   int stateIndex;
   int onceFlags;
   boolean passive;
   boolean fixed;
   // marked for the finisher (Hero.checkCapture): the key-3 hint, animation 116, shows over its head
   boolean alerted;
   /**
    * Drawn above everything else in drawIfVisible, even when the monster is offscreen. It is set
    * to null after its last frame.
    */
   Animation2 dialog;
   int sleepTimer;
   boolean removed;
   /**
    * While set, onAttacked, onHitBy and updateAi do nothing. drawIfVisible clears it once
    * deathAnimation reaches its last frame.
    */
   boolean dead;


   /**
    * template stays null until load runs, so the movement, damage and draw methods need load
    * called first.
    */
   public Monster() {
      // drawIcon treats this image as four columns of equal width.
      this.icon = Assets.getInstance().loadImage((short)201);
      Registry.getInstance().load((short)94, this.deathAnimation);
      this.deathAnimation.rewind();
      this.setActive(true);
   }

   // x in the high 16 bits, y in the low 16 bits
   @Override
   public void setHome(int x, int y) {
      this.homePos = x << 16 | y & '\uffff';
   }

   /**
    * Takes the opposite of the sprite's facing, mapping 0 and 1 onto each other and 2 and 3 onto
    * each other. A hero facing 3 therefore turns this monster to 2, so the two face each other.
    */
   public void turnToFace(BaseSprite sprite) {
      if(sprite.direction != 0 && sprite.direction != 2) {
         this.direction = sprite.direction - 1;
      } else {
         this.direction = sprite.direction + 1;
      }

   }

   /**
    * Types outside 0 to 3 are ignored. Type 2 also records the current position as the new home.
    */
   public void setScript(ScriptPlayer script, int type) {
      switch(type) {
      case 0:
         this.idleScript = script;
         break;
      case 1:
         this.walkScript = script;
         break;
      case 2:
         this.attackScript = script;
         this.homePos = this.posX << 16 | this.posY & '\uffff';
         break;
      case 3:
         this.hurtScript = script;
         break;
      default:
         return;
      }

   }

   /**
    * Returns null for any type outside 0 to 3.
    */
   public ScriptPlayer getScript(int type) {
      ScriptPlayer ret = null;
      switch(type) {
      case 0:
         ret = this.idleScript;
         break;
      case 1:
         ret = this.walkScript;
         break;
      case 2:
         ret = this.attackScript;
         break;
      case 3:
         ret = this.hurtScript;
      }

      return ret;
   }

   /**
    * Damage from the hero's own strike. It is ignored while the monster is removed or dead, and in
    * states 5 and 7. fixedDamage deals exactly 20 and skips the charge effect and the defense,
    * random and critical steps.
    */
   public void onAttacked(Hero hero, boolean fixedDamage) {
      if(!this.removed && !this.dead) {
         if(this.state != 7 && this.state != 5) {
            GameScreen2 screen = Game.screen;
            int damage;
            // An unscripted monster reacts only to the weapon matching weaponId. Other weapons
            // start fallbackScript and deal no damage.
            if(!this.scripted) {
               Item item = hero.equipment[2];
               if(item == null || item.getTemplateId() != this.weaponId) {
                  if(this.fallbackScript != null) {
                     Game.script = this.fallbackScript;
                  }

                  return;
               }
            } else if(this.targetIndex != -1) {
               // A monster bound to a target that drops under 30% hp stops taking hits here until
               // faBaoLessonDone is set. The message shows only once because pauseFlag is set, and the
               // target lock and alert apply on every such hit.
               boolean lowHp = this.hpPercent < 30;
               if(!GameScreen2.faBaoLessonDone && lowHp) {
                  if(!screen.pauseFlag) {
                     screen.pauseFlag = true;
                     char[] msg = StringTable.getInstance().get((short)171);
                     int[] sizes = new int[]{51, 4, 4};
                     int[] colors = new int[]{16777215, 16711680, 16777215};
                     screen.messageBox.showColoredText(msg, sizes, colors);
                  }

                  GameState.getInstance().targetLocked = true;
                  this.alerted = true;
                  return;
               }
            }

            if(fixedDamage) {
               screen.addFloatingNumber(this, 20, false);
               this.hp -= 20;
            } else {
               // A result of 0 means no hit, so nothing is shown and no state changes.
               damage = hero.calcAttack();
               if(damage == 0) {
                  return;
               }

               // The charge effect is copied only onto templates that are not solid and that have
               // a part 3. Only effect types 2 and 3 alert the monster.
               if(!this.template.solid && hero.chargeEffect != null && this.template.getPart(3) != null) {
                  this.hitEffect = hero.chargeEffect.rollCopy();
                  if(this.hitEffect != null && (this.hitEffect.type == 2 || this.hitEffect.type == 3)) {
                     GameState.getInstance().targetLocked = true;
                     this.alerted = true;
                  }
               }

               // the top bit marks a critical hit, the low 24 bits carry the raw damage
               boolean critical = (damage >> 31 & 1) == 1;
               // For example, raw damage 100 against defense 40 gives 80. A random value of -50
               // then takes off 50 * 80 / 500 = 8, leaving 72. A critical hit makes that 108
               // (×1.5) without an aura bonus and 144 (×2) with one.
               int dealt = (damage & 16777215) - (this.defense >> 1);
               dealt += Game.random(-50, 50) * dealt / 500;
               // A negative result is raised to 1.
               if(dealt < 0) {
                  dealt = 1;
               }

               if(critical) {
                  if(hero.auraExtraBonus == 0) {
                     dealt = dealt * 3 >> 1;
                  } else {
                     dealt <<= 1;
                  }

                  screen.addFloatingNumber(this, dealt, true);
               } else {
                  screen.addFloatingNumber(this, dealt, false);
               }

               this.hp -= dealt;
            }

            // While paused, or while bound to a target before faBaoLessonDone, a hit that would go
            // to zero or below leaves 1 hp, so the monster cannot die yet.
            if((screen.pauseFlag || this.scripted && this.targetIndex != -1 && !GameScreen2.faBaoLessonDone) && this.hp <= 0) {
               this.hp = 1;
            }

            this.updateHpPercent();
            // Runs after hpPercent is updated, so checkCapture sees the hp left after this hit.
            if(!this.alerted && !screen.sceneFrozen) {
               Game.hero.checkCapture(this);
            }

            if(this.hp <= 0) {
               // A template without a part 7 can never die from this path and keeps 1 hp.
               // Otherwise a monster in state 3 goes to 5 and any other goes to 7, and the end of
               // either animation puts it to sleep.
               this.finisherKill = false;
               if(this.template.getPart(7) == null) {
                  this.hp = 1;
               } else if(this.state == 3) {
                  this.state = 5;
                  this.refresh();
               } else {
                  this.state = 7;
                  this.refresh();
               }
            } else if(!this.passive && !this.template.dead && this.state != 4 && this.state != 5 && this.state != 3 && (this.template.getPart(4) == null || !this.template.getPart(4).isEmpty()) && this.template.getPart(4) != null) {
               this.state = 4;
               this.turnToFace(hero);
               this.stateRunning = false;
               this.stateIndex = 0;
               this.refresh();
            }

         }
      }
   }

   /**
    * Damage from a shot (WalkSprite). It follows onAttacked, but it does not refuse states 5 and 3
    * at entry, every critical hit doubles, and it has no 1 hp floor. It also does not turn the
    * monster toward the attacker.
    */
   void onHitBy(WalkSprite attacker) {
      if(!this.removed && !this.dead && this.state != 7) {
         if(!this.scripted) {
            Item item = Game.hero.equipment[2];
            if(item == null || item.getTemplateId() != this.weaponId) {
               if(this.fallbackScript != null) {
                  Game.script = this.fallbackScript;
               }

               return;
            }
         } else if(this.targetIndex != -1 && (attacker.source.targetIndex != this.targetIndex || !this.alerted)) {
            return;
         }

         int damage = attacker.hitDamage();
         if(damage != 0) {
            boolean critical = (damage >> 31 & 1) == 1;
            int dealt = (damage & 16777215) - (this.defense >> 1);
            dealt += Game.random(-50, 50) * dealt / 500;
            if(dealt < 0) {
               dealt = 1;
            }

            if(critical) {
               dealt <<= 1;
               Game.screen.addFloatingNumber(this, dealt, true);
            } else {
               Game.screen.addFloatingNumber(this, dealt, false);
            }

            this.hp -= dealt;
            this.updateHpPercent();
            if(this.hp <= 0) {
               // Kills by these weapon ids set finisherKill, which raises the money drop in
               // dropRewards.
               if(attacker.source.weaponId == 76 || attacker.source.weaponId == 84 || attacker.source.weaponId == 86) {
                  this.finisherKill = true;
               }

               if(this.state == 3) {
                  this.state = 5;
                  this.refresh();
               } else {
                  this.state = 7;
                  this.refresh();
               }
            } else if(!this.passive && !this.template.dead && this.state != 4 && this.state != 3 && !this.template.torso.isEmpty()) {
               this.state = 4;
               this.stateRunning = false;
               this.stateIndex = 0;
               this.refresh();
            }

         }
      }
   }

   /**
    * Uses the same three-way layer choice as addToManager, respawn and hide, so the monster is
    * always rescheduled in the layer it was added to.
    */
   @Override
   public void setPosition(int x, int y) {
      if(this.template.dead) {
         Game.upperLayer.reschedule(this, x, y);
      } else if(this.template.hidden) {
         Game.lowerLayer.reschedule(this, x, y);
      } else {
         Game.actorLayer.reschedule(this, x, y);
      }

   }

   /**
    * When the template defines a non-zero area, a move whose target lies outside it or on its edge
    * is cancelled and the monster goes back to state 2. With areaX 100 and areaWidth 50, targetX
    * 100 or 150 is refused, while 101 to 149 pass.
    */
   private void updatePosition() {
      if((this.posX != this.targetX || this.posY != this.targetY) && (this.template.areaX != 0 || this.template.areaY != 0 || this.template.areaWidth != 0 || this.template.areaHeight != 0) && (this.targetX <= this.template.areaX || this.targetX >= this.template.areaX + this.template.areaWidth || this.targetY <= this.template.areaY || this.targetY >= this.template.areaY + this.template.areaHeight)) {
         this.targetX = this.posX;
         this.targetY = this.posY;
         this.state = 2;
         this.refresh();
      }

   }

   private void moveAndAct() {
      // Applies the current animation first, so moveSpeed and direction reflect this frame before
      // the step is computed.
      this.animation.apply(this);
      if(this.moveSpeed != 0 || this.isMounted()) {
         computeStep(this, this.direction, this.moveSpeed);
         // A stunned monster still runs the step logic but targets its own position, so it stays
         // put.
         if(this.stunned) {
            this.targetX = this.posX;
            this.targetY = this.posY;
         }

         this.updatePosition();
         // Blocked templates skip canEnter and only change layer position. Other templates move
         // through map.moveEntity, which also takes the layer flags.
         if(this.template.blocked || GameState.getInstance().canEnter(this, this.targetX, this.targetY)) {
            if(this.template.blocked) {
               if(this.template.dead) {
                  Game.upperLayer.reschedule(this, this.targetX, this.targetY);
               } else if(this.template.hidden) {
                  Game.lowerLayer.reschedule(this, this.targetX, this.targetY);
               } else {
                  Game.actorLayer.reschedule(this, this.targetX, this.targetY);
               }
            } else {
               Game.map.moveEntity(this, this.direction, this.posX, this.posY, this.targetX, this.targetY, this.template.dead, this.template.hidden);
            }
         }
      }

   }

   /**
    * With routing on, a mount is looked up only in state 2 and only when none is held. With
    * routing off, any mount is dropped.
    */
   public void updateTarget() {
      if(GameState.routingEnabled && this.mount == null && this.state == 2) {
         this.mount = GameState.getInstance().findMount(this);
      } else if(!GameState.routingEnabled) {
         this.mount = null;
      }

   }

   @Override
   public void updateAi() {
      // Nothing runs while the banner is up and a redraw is pending, or while the monster is
      // absent, holds savedFrames or is dead.
      if((!Game.screen.bannerVisible || !Game.screen.redrawNeeded) && this.present && this.savedFrames == null && !this.dead) {
         // Set by restartCycle at the end of the state 5 or 7 animation. Solid templates also
         // publish BOSSX and BOSSY before the boss event fires.
         if(this.isSleeping()) {
            this.setStunned(true);
            if(this.template.solid) {
               Game.setVar("BOSSX", this.posX);
               Game.setVar("BOSSY", this.posY);
               GameState.getInstance().triggerBossEvent();
            }

            // When the game variable finalscript equals 1, or there is no walkScript, rewards drop
            // without running a script.
            boolean finalScript = Game.getVar("finalscript") == 1;
            if(this.walkScript == null || finalScript) {
               this.dropRewards();
               return;
            }

            // walkScript is reset and given one step here. It becomes the active Game.script only
            // if that step did not finish it.
            this.walkScript.reset();
            this.walkScript.step();
            if(!this.walkScript.isFinished()) {
               Game.script = this.walkScript;
            }

            this.dropRewards();
            return;
         }

         // Runs before the talk panel and frozen scene returns, so a finished lock effect is
         // released even while the game waits on those.
         if(this.hitEffect != null && !this.hitEffect.active && (this.hitEffect.type == 2 || this.hitEffect.type == 3)) {
            this.hitEffect = null;
            GameState.getInstance().targetLocked = false;
            this.alerted = false;
         }

         if(Game.screen.talkPanelShown) {
            return;
         }

         if(Game.screen.sceneFrozen) {
            return;
         }

         this.updateTarget();
         this.tickHitEffect();
         if(this.halted) {
            return;
         }

         // && binds tighter than ||. Fixed monsters therefore run template.update only when time
         // has elapsed, the screen is not blinking and the monster is outside states 3, 4, 5 and
         // 7. Unfixed monsters run it whenever the template is hidden or not enabled.
         if(Game.screen.elapsedTime != 0L && !Game.screen.blinking && this.state != 4 && this.state != 7 && this.state != 3 && this.state != 5 && this.fixed || !this.fixed && this.template.hidden || !this.fixed && !this.template.enabled) {
            this.template.update(this);
         }

         // A monster following a path skips moveAndAct for this tick.
         if(this.onPath) {
            this.followPath(this.template.dead, this.template.hidden);
            return;
         }

         this.moveAndAct();
      }

   }

   private void tickHitEffect() {
      if(this.hp > 0 && this.hitEffect != null) {
         this.hitEffect.apply(this);
      }

   }

   /**
    * Money scales by the boosts. With money 300 and lootBonusPercent 20, a finisher kill gives
    * 360, the gold boost gives 600, and both give 220 * 300 / 100 = 660.
    */
   private void dropRewards() {
      Hero hero = Game.hero;
      boolean expBoost = GameMenu.boughtExpBoost;
      // The experience awarded comes from expReward, doubled with the bought boost.
      hero.addExp(expBoost?this.expReward * 2:this.expReward);
      int heroLevel = hero.getLevel();
      int threshold = this.tier * 3 + 3;
      if(threshold - heroLevel >= 0) {
         ;
      }

      int money = this.template.money;
      if(GameMenu.boughtGoldBoost && this.finisherKill) {
         money = (hero.lootBonusPercent + 200) * money / 100;
      } else if(GameMenu.boughtGoldBoost) {
         money <<= 1;
      } else if(this.finisherKill) {
         money += hero.lootBonusPercent * money / 100;
      }

      // The loop runs only while money is above 400, so 660 becomes one 1400 effect and one 1260
      // effect. Exactly 400 falls through to a single 1000 + 400 effect.
      while(money > 400) {
         Game.map.addEffect((short)1400, this.posX, this.posY, 96, 80);
         money -= 400;
      }

      if(money > 0) {
         Game.map.addEffect((short)(1000 + money), this.posX, this.posY, 96, 80);
      }

      int count = this.template.drops.length;

      // entries of three: item id, unused, drop chance in percent
      for(int i = 0; i < count; i += 3) {
         if(Game.random(0, 100) <= this.template.drops[i + 2]) {
            short itemId = this.template.drops[i];
            // Items 80 and 81 raise counters on the hero and post a chat line using template.gold.
            // Any other item is placed on the map using its frame's icon offsets.
            if(itemId == 80) {
               ++hero.item80Drops;
               Game.screen.addChatLine(new StringBuffer().append(StringTable.getInstance().get((short)24)).append(StringTable.getInstance().get((short)39)).append(this.template.gold).append('个').toString().toCharArray());
            } else if(itemId == 81) {
               ++hero.item81Drops;
               Game.screen.addChatLine(new StringBuffer().append(StringTable.getInstance().get((short)24)).append(StringTable.getInstance().get((short)40)).append(this.template.gold).append('个').toString().toCharArray());
            } else {
               Frame frame = Game.getFrame(this.template.drops[i]);
               Game.map.addEffect(itemId, this.posX, this.posY, frame.iconX, frame.iconY);
            }
         }
      }

   }

   /**
    * Fixed monsters draw no icon. The first matching flag picks the column: shadowed 2, solid 1,
    * blocking 0, and a flipped template 3. The icon sits centred above the monster's bounds, which
    * are written into a shared scratch Rect.
    */
   private void drawIcon(javax.microedition.lcdui.Graphics g, int offsetX, int offsetY) {
      if(!this.fixed) {
         int fw = this.icon.getWidth() >> 2;
         int fh = this.icon.getHeight();
         Rect box = GameState.getInstance().iconBox;
         getBounds(box);
         int drawX = this.posX - offsetX;
         int drawY = this.posY - offsetY;
         if(this.isShadowed()) {
            DrawUtil.drawRegion(g, this.icon, drawX - (fw >> 1), drawY - box.height() - fh, fw << 1, 0, fw, fh);
         } else if(this.isSolid()) {
            DrawUtil.drawRegion(g, this.icon, drawX - (fw >> 1), drawY - box.height() - fh, fw, 0, fw, fh);
         } else if(this.isBlocking()) {
            DrawUtil.drawRegion(g, this.icon, drawX - (fw >> 1), drawY - box.height() - fh, 0, 0, fw, fh);
         } else if(this.template.flipped) {
            DrawUtil.drawRegion(g, this.icon, drawX - (fw >> 1), drawY - box.height() - fh, fw * 3, 0, fw, fh);
         }
      }

   }

   /**
    * load calls this after template and tier are set. It overwrites hp and maxHp together, so any
    * earlier damage is lost.
    */
   public void resetStats() {
      // ten table entries per move type; a move type out of range takes the last full group
      int maxMoveType = statTable.length / 10 - 1;
      int baseMoveType = (this.template.moveSpeed < statTable.length / 10 && this.template.moveSpeed >= 0?this.template.moveSpeed:maxMoveType) * 10;
      // Each stat is base + tier * perTier. Entry 8 is the minimum tier for the extra hp of entry
      // 9 per tier. For the first group at tier 4: hp 2504, attack 24, defense 29, expReward 500.
      this.hp = this.maxHp = statTable[baseMoveType] + this.tier * statTable[baseMoveType + 1];
      this.attack = statTable[baseMoveType + 2] + this.tier * statTable[baseMoveType + 3];
      this.defense = statTable[baseMoveType + 4] + this.tier * statTable[baseMoveType + 5];
      this.expReward = statTable[baseMoveType + 6] + this.tier * statTable[baseMoveType + 7];
      if(this.tier - statTable[baseMoveType + 8] >= 0) {
         this.hp = this.maxHp = this.hp + this.tier * statTable[baseMoveType + 9];
      }

      this.hpPercent = 100;
   }

   public int getAttackPower() {
      // For example, attack 40 with statusType 6 and bonusPercent 25 gives 40 + 25 * 40 / 100 =
      // 50.
      return this.statusType == 6 && this.bonusPercent > 0?this.attack + this.bonusPercent * this.attack / 100:this.attack;
   }

   @Override
   public void step() {
      byte prev = this.frame;
      this.update();
      // A scene action runs only when the frame changes and the action script has an
      // event for it.
      if(this.frame != prev) {
         int action = animation.sceneActionAt(this.actionStep, this.frame);
         if(action >= 0) {
            Game.screen.handleSceneAction(action);
         }

      }
   }

   /**
    * A positive value sets both hp and maxHp, so hpPercent becomes 100. Zero or a negative value
    * zeroes hp and hpPercent but leaves maxHp unchanged.
    */
   public void setHp(int hp) {
      if(hp <= 0) {
         this.hp = 0;
         this.hpPercent = 0;
      } else {
         this.hp = hp;
         this.maxHp = hp;
         this.hpPercent = this.hp * 100 / this.maxHp;
      }

   }

   /**
    * For example, hp 45 of maxHp 150 gives 30, which is the point where a bound monster's low-hp
    * check in onAttacked stops applying.
    */
   public void updateHpPercent() {
      if(this.hp < 0) {
         this.hpPercent = 0;
      } else {
         this.hpPercent = this.hp * 100 / this.maxHp;
      }

   }

   /**
    * Bit 2 of flags, which selects column 2 of the icon in drawIcon.
    */
   public void setShadowed(boolean shadowed) {
      if(shadowed) {
         this.flags |= 4;
      } else {
         this.flags &= 251;
      }

   }

   public boolean isShadowed() {
      return (this.flags >> 2 & 1) == 1;
   }

   public void setSolid(boolean solid) {
      if(solid) {
         this.flags |= 1;
      } else {
         this.flags &= 254;
      }

   }

   public boolean isSolid() {
      return (this.flags & 1) == 1;
   }

   public void setBlocking(boolean blocking) {
      if(blocking) {
         this.flags |= 2;
      } else {
         this.flags &= 253;
      }

   }

   public boolean isBlocking() {
      return (this.flags >> 1 & 1) == 1;
   }

   public void setInvincible(boolean invincible) {
      if(invincible) {
         this.flags |= 64;
      } else {
         this.flags &= 191;
      }

   }

   public boolean isInvincible() {
      return (this.flags >> 6 & 1) == 1;
   }

   public boolean isSleeping() {
      return (this.flags >> 4 & 1) == 1;
   }

   /**
    * Bit 4 of flags. restartCycle sets it when a death state ends, updateAi reacts to it, and
    * respawn clears it.
    */
   public void setSleeping(boolean sleeping) {
      if(sleeping) {
         this.flags |= 16;
      } else {
         this.flags &= 239;
      }

   }

   public void setActive(boolean active) {
      if(active) {
         this.flags |= 32;
      } else {
         this.flags &= 223;
      }

   }

   public boolean isActive() {
      return (this.flags >> 5 & 1) == 1;
   }

   /**
    * Bit 7 of flags. updateAi sets it when the monster goes to sleep, and respawn clears it.
    */
   public void setStunned(boolean val) {
      if(val) {
         this.flags |= 128;
      } else {
         this.flags &= 127;
      }

   }

   /**
    * Restores full hp from maxHp, unpacks the home position and returns to state 2. refresh runs
    * before the layer reschedule, so the monster is placed with the state-2 animation.
    */
   public void respawn() {
      this.hitEffect = null;
      this.halted = false;
      this.state = 2;
      this.hp = this.maxHp;
      this.hpPercent = 100;
      this.alerted = false;
      this.posX = this.homePos >> 16 & '\uffff';
      this.posY = this.homePos & '\uffff';
      this.setSleeping(false);
      this.setStunned(false);
      this.refresh();
      if(this.template.dead) {
         Game.upperLayer.reschedule(this, this.posX, this.posY);
      } else if(this.template.hidden) {
         Game.lowerLayer.reschedule(this, this.posX, this.posY);
      } else {
         Game.actorLayer.reschedule(this, this.posX, this.posY);
      }

   }

   public void addToManager() {
      if(this.template.dead) {
         Game.upperLayer.add(this);
      } else if(this.template.hidden) {
         Game.lowerLayer.add(this);
      } else {
         Game.actorLayer.add(this);
      }

   }

   /**
    * The read order must match the write order in save exactly. weaponId and fallbackScript are
    * present only when scripted is false.
    */
   public void load(DataInputStream input) throws IOException {
      short id = input.readShort();
      this.template = GameState.getInstance().loadTemplate(id);
      this.tier = input.readByte();
      this.posX = input.readShort();
      this.posY = input.readShort();
      this.direction = input.readByte();
      this.name = input.readUTF();
      this.fixed = input.readBoolean();
      this.present = input.readBoolean();
      this.setActive(input.readBoolean());
      // State 2 and refresh run before resetStats, and homePos is taken from the position just
      // read. A reload therefore starts the monster in state 2 at its saved spot.
      this.state = 2;
      this.refresh();
      this.resetStats();
      this.homePos = this.posX << 16 | this.posY & '\uffff';
      this.idleScript = GameState.readScript(input);
      this.walkScript = GameState.readScript(input);
      this.attackScript = GameState.readScript(input);
      this.hurtScript = GameState.readScript(input);
      this.scripted = input.readBoolean();
      if(!this.scripted) {
         this.weaponId = input.readShort();
         this.fallbackScript = GameState.readScript(input);
      }

      this.targetIndex = input.readShort();
      this.alerted = input.readBoolean();
   }

   public void save(DataOutputStream output) throws IOException {
      output.writeShort(this.template.templateId);
      output.writeByte(this.tier);
      // An unfixed monster whose template is not enabled and has at least one state saves its home
      // position instead of its current one, so a reload puts it back at home.
      if(!this.fixed && !this.template.enabled && this.template.states != null && this.template.states.length != 0) {
         output.writeShort(this.homePos >> 16 & '\uffff');
         output.writeShort(this.homePos & '\uffff');
      } else {
         output.writeShort(this.posX);
         output.writeShort(this.posY);
      }

      output.writeByte(this.direction);
      output.writeUTF(this.name);
      output.writeBoolean(this.fixed);
      output.writeBoolean(this.present);
      output.writeBoolean(this.isActive());
      GameState.writeScript(output, this.idleScript);
      GameState.writeScript(output, this.walkScript);
      GameState.writeScript(output, this.attackScript);
      GameState.writeScript(output, this.hurtScript);
      output.writeBoolean(this.scripted);
      if(!this.scripted) {
         output.writeShort(this.weaponId);
         GameState.writeScript(output, this.fallbackScript);
      }

      output.writeShort(this.targetIndex);
      output.writeBoolean(this.alerted);
   }

   @Override
   public void drawIfVisible(javax.microedition.lcdui.Graphics g, int cameraX, int cameraY) {
      // The whole draw is skipped when the scene is frozen for a fixed monster that is not
      // alerted.
      if(!Game.screen.sceneFrozen || !this.fixed || this.alerted) {
         if(this.dialog != null) {
            this.dialog.drawIfVisible(g, cameraX, cameraY);
            this.dialog.advanceTick();
            if(this.dialog.isLastFrame()) {
               this.dialog = null;
            }
         }

         if(this.offscreen || !this.present) {
            return;
         }

         // A dead monster plays deathAnimation at its position until the last frame. It then clears
         // dead, resets the animation and draws its body again.
         if(this.dead) {
            this.deathAnimation.posX = this.posX;
            this.deathAnimation.posY = this.posY;
            this.deathAnimation.drawSprite(g, cameraX, cameraY);
            if(!this.deathAnimation.isLastFrame()) {
               this.deathAnimation.advanceTick();
               return;
            }

            this.dead = false;
            this.deathAnimation.reset();
         }

         this.drawSprite(g, cameraX, cameraY);
         this.drawIcon(g, cameraX, cameraY);
         if(this.hitEffect != null) {
            this.hitEffect.draw(g, this);
         }

         // The target marker and the target lock update only for an alerted monster outside state
         // 7, with no running script and an unfrozen scene. The lock then follows whether the hero
         // holds an item in equipment slot 2.
         if(this.state == 7 || Game.script != null && !Game.script.isFinished() || Game.screen.sceneFrozen || !this.alerted) {
            return;
         }

         if(Game.hero.equipment[2] == null) {
            GameState.getInstance().targetLocked = false;
         } else {
            GameState.getInstance().targetLocked = true;
         }

         getBounds(this.bounds);
         Game.screen.targetMarker.posX = this.posX;
         // The marker is placed at the top of the monster's bounds.
         Game.screen.targetMarker.posY = this.posY - this.bounds.height();
         Game.screen.targetMarker.drawSprite(g, cameraX, cameraY);
      }

   }

   /**
    * The step length for the direction comes from template.head, and 0 means the monster cannot
    * move that way. computeStep writes targetX and targetY even when the move is refused.
    */
   boolean tryMove(int dir) {
      boolean ret = false;
      int step = this.template.head.getValue(dir);
      if(step != 0) {
         computeStep(this, dir, step);
         // The map is checked on positions shifted right by 4. Blocked templates skip canEnter.
         if(Game.map.isWalkable(this.targetX >> 4, this.targetY >> 4)) {
            if(this.template.blocked) {
               ret = true;
            } else {
               ret = GameState.getInstance().canEnter(this, this.targetX, this.targetY);
            }
         }
      }

      return ret;
   }

   public void walkToward(int targetX, int targetY) {
      // A result of 10 leaves direction and state unchanged. Any other result starts walking in
      // state 1.
      int dir = Game.map.findPath(this, this.posX >> 4, this.posY >> 4, targetX >> 4, targetY >> 4, this.template.blocked);
      if(dir != 10) {
         this.direction = dir;
         this.state = 1;
         this.refresh();
      }

   }

   /**
    * Reaching the target puts the monster in state 2. An axis whose remaining gap is non-zero but
    * below moveSpeed snaps straight to the target, so the step never overshoots.
    */
   public void steerToward(int targetX, int targetY) {
      int dx = targetX - this.posX;
      int dy = targetY - this.posY;
      int dir;
      if(dx == 0 && dy == 0) {
         if(this.state != 2) {
            this.state = 2;
            this.refresh();
         }
      } else {
         if(Math.abs(dx) < this.moveSpeed && dx != 0) {
            this.targetX = targetX;
            this.targetY = this.posY;
            this.setPosition(this.targetX, this.targetY);
         }

         if(Math.abs(dy) < this.moveSpeed && dy != 0) {
            this.targetY = targetY;
            this.targetX = this.posX;
            this.setPosition(this.targetX, this.targetY);
         }

         // Horizontal gaps win over vertical ones. Direction 2 is chosen for decreasing x and 3
         // for increasing x, or 0 and 1 for decreasing and increasing y.
         if(dx != 0) {
            dir = 2;
            if(this.posX < targetX) {
               dir = 3;
            }

            if(dir != this.direction) {
               this.direction = dir;
               this.applyDirection();
            }
         } else if(dy != 0) {
            dir = 0;
            if(this.posY < targetY) {
               dir = 1;
            }

            if(dir != this.direction) {
               this.direction = dir;
               this.applyDirection();
            }
         }

      }
   }

   /**
    * Tries the current direction first, then random directions not yet tried, for up to four
    * attempts. If none succeeds, direction and state are left as they were.
    */
   void chooseDirection() {
      int tryDir = this.direction;
      int remaining = 4;
      int tried = 0;

      for(int i = 0; i < 4; ++i) {
         if(this.tryMove(tryDir)) {
            this.direction = tryDir;
            this.state = 1;
            this.refresh();
            break;
         }

         tried |= 1 << tryDir;
         int pick = Game.random(1, remaining);
         --remaining;
         int counter = 0;

         // pick the n-th direction not yet tried
         for(int d = 0; d < 4; ++d) {
            if((1 << d & tried) == 0) {
               ++counter;
               if(counter == pick) {
                  tryDir = d;
               }
            }
         }
      }

   }

   /**
    * After each cycle, the next action step of the animation is selected until the last one. On
    * the last step, state 4 returns to 2, states 5 and 7 put the monster to sleep, and any other
    * state loops.
    */
   @Override
   void restartCycle() {
      if(this.actionStep < this.animation.stepCount - 1) {
         ++this.actionStep;
         this.sequence = this.animation.lookup(this.direction, this.actionStep);
         this.reset();
         this.animation.apply(this);
      } else {
         this.animation.apply(this);
         if(this.state != 7 && this.state != 5) {
            if(this.state == 4) {
               this.state = 2;
               this.refresh();
            } else {
               this.reset();
            }
         } else {
            this.setSleeping(true);
            this.stateRunning = false;
         }
      }
   }

   @Override
   public void selectAnimation() {
      // States 0 (attack) and 6 have no part: the monster keeps the action it shows, so its
      // movement and frames go on from it.
      if(this.template.getPart(this.state) != null) {
         this.animation = this.template.getPart(this.state);
      }
   }

   @Override
   public void releaseTemplate() {
      // Templates whose head record type is 1 are never released here.
      if(this.template != null && this.template.head.type != 1) {
         GameState world = GameState.getInstance();
         int size = world.monsterList.size();

         // keep the shared resource while another monster of the same group still uses it
         for(int i = 0; i < size; ++i) {
            Monster m = world.monsters[i];
            if(m != this && m.template != null) {
               Frames other = (Frames)Registry.getInstance().table.get(m.template.resource.id);
               if(other.group == ((Frames)Registry.getInstance().table.get(this.template.resource.id)).group) {
                  this.template = null;
                  return;
               }
            }
         }

         // Reached only when no other monster's resource is in the same group. Saved frames are
         // released only on this path.
         Registry.getInstance().release(this.template.resource.id);
         this.template = null;
         if(this.savedFrames != null) {
            Registry.getInstance().release(this.savedFrames);
            Registry.getInstance().release(this.frames);
         }

      }
   }

   /**
    * Loads the role file into this monster's template.
    */
   public void loadRole(String roleFile) {
      this.template.loadRole(roleFile);
   }

   /**
    * Takes the monster out of its layer, the one addToManager put it in.
    */
   public void hide() {
      if(this.template.dead) {
         Game.upperLayer.remove(this);
      } else if(this.template.hidden) {
         Game.lowerLayer.remove(this);
      } else {
         Game.actorLayer.remove(this);
      }

   }

   /**
    * A hostile monster fights the hero: its AI runs and the hero's attacks turn to it.
    */
   public void setHostile(boolean hostile) {
      this.fixed = hostile;
   }

   /**
    * Bit 3 of flags. No getter for it appears in this class.
    */
   public void setBusy(boolean busy) {
      if(busy) {
         this.flags |= 8;
      } else {
         this.flags &= 247;
      }

   }

   /**
    * The attack starts now: its duration (actionFrames) counts from here. State 0 has no part of its
    * own, so the monster keeps the action it shows.
    */
   public void prepareAttack() {
      this.lastTick = GameCanvas.frameCount;
   }

   /**
    * Launches the attack's shot from this monster toward the hero, as ItemSpawner does.
    */
   public void beginAttack() {
      if(this.attackId != 0) {
         GameState world = GameState.getInstance();
         WalkSprite sprite = new WalkSprite();
         sprite.startTime = GameCanvas.mapFrameCount;
         sprite.bind(world.getItem((short)this.attackId));
         sprite.follow(this);
         sprite.attachTo(this);
         Game.upperLayer.reschedule(sprite, sprite.posX, sprite.posY);
         // For example, getAttackPower 50 and damagePercent 75 give 50 * 2 * 75 / 100 = 75.
         sprite.damage = this.getAttackPower() * 2 * sprite.config.damagePercent / 100;
         sprite.steerTowardTarget();
         world.addSprite(sprite);
      }

   }
}
