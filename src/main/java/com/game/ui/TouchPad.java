/*
 * Hosts one scene on a Screen, chosen by mode: 0 a PipeScene built from a fixed layout picked by
 * variant, 1 a WheelScreen, 2 a BattleCanvas. Key, pointer and paint calls go only to that scene.
 * In modes 0 and 2, pointer presses are also hit-tested against an on-screen action button and
 * direction pad, which handleTouch turns into keyPressed calls with negative key codes. In those
 * modes paint sets Game.screen.dirty and draws the menu icons on top.
 */
package com.game.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TouchPad extends Screen {
   final int offsetX = 0;
   final int offsetY = 0;
   Image image;
   private int mode;
   private BattleCanvas battle;
   private WheelScreen wheel;
   private PipeScene pipes;

   public TouchPad(int type, int variant) {
      this.image = Assets.getInstance().loadImage((short)56);
      this.mode = type;
      // Only mode 2 sets opaque.
      if(this.mode == 2) {
         this.opaque = true;
         this.battle = new BattleCanvas(variant);
      } else if(this.mode == 1) {
         this.wheel = new WheelScreen(variant);
      } else if(this.mode == 0) {
         // Each layout array has as many cells as the first two int arguments multiplied, then -1
         // and three more values: 13 entries for 3 by 3, 16 for 4 by 3, 20 for 4 by 4.
         switch(variant) {
            case 0:
               // variant picks one of the fixed PipeScene layouts.
               this.pipes = new PipeScene(new int[]{3, 0, 1, 5, 1, 4, 6, 4, 6, -1, 1, 3, 2}, 3, 3, 3);
               break;
            case 1:
               this.pipes = new PipeScene(new int[]{1, 0, 1, 3, 5, 1, 1, 4, 4, -1, 1, 3, 2}, 3, 3, 4);
               this.pipes.startHintMode();
               break;
            case 2:
               this.pipes = new PipeScene(new int[]{1, 1, 0, 4, 6, 2, 4, 1, 4, -1, 0, 3, 2}, 3, 3, 5);
               break;
            case 3:
               this.pipes = new PipeScene(new int[]{6, 0, 1, 6, 1, 2, 3, 2, 4, 4, 5, 5, -1, 1, 4, 0}, 4, 3, 5);
               break;
            case 4:
               this.pipes = new PipeScene(new int[]{6, 0, 1, 5, 1, 1, 1, 4, 6, -1, 1, 3, 2}, 3, 3, 6);
               break;
            case 5:
               this.pipes = new PipeScene(new int[]{3, 3, 1, 1, 6, 2, 6, 0, 4, 5, 2, 4, -1, 1, 4, 2}, 4, 3, 6);
               break;
            case 6:
               this.pipes = new PipeScene(new int[]{6, 3, 1, 6, 0, 3, 1, 6, 6, 4, 5, 6, -1, 1, 4, 1}, 4, 3, 6);
               break;
            case 7:
               this.pipes = new PipeScene(new int[]{3, 1, 3, 1, 2, 2, 2, 2, 5, 6, 1, 4, 0, 4, 5, 3, -1, 2, 4, 2}, 4, 4, 5);
               break;
            case 8:
               this.pipes = new PipeScene(new int[]{3, 0, 1, 3, 5, 1, 2, 6, 4, 5, 4, 5, -1, 1, 4, 1}, 4, 3, 5);
               break;
            case 9:
               this.pipes = new PipeScene(new int[]{3, 6, 1, 0, 1, 6, 6, 2, 4, 1, 3, 4, 5, 5, 4, 5, -1, 1, 4, 2}, 4, 4, 5);
               break;
            case 10:
               this.pipes = new PipeScene(new int[]{2, 3, 1, 6, 2, 4, 4, 6, 6, 1, 5, 2, 6, 4, 0, 2, -1, 2, 4, 1}, 4, 4, 6);
               break;
            case 11:
            // Variants 11 and 12 share one layout.
            case 12:
               this.pipes = new PipeScene(new int[]{5, 3, 5, 6, 3, 5, 5, 2, 2, 6, 0, 6, 5, 2, 2, 5, -1, 3, 4, 0}, 4, 4, 5);
         }
      }

   }

   @Override
   public void keyPressed(int key) {
      // Keys reach only the active scene; a mode other than 0 to 2 ignores them.
      switch(this.mode) {
         case 0:
            this.pipes.onKey(key);
            break;
         case 1:
            this.wheel.keyPressed(key);
            break;
         case 2:
            this.battle.keyPressed(key);
      }

   }

   @Override
   public void keyReleased(int key) {
      // Only the battle scene receives key releases.
      switch(this.mode) {
         case 2:
            this.battle.keyReleased(key);
      }

   }

   @Override
   public void pointerPressed(int x, int y) {
      // The scene sees the press first; handleTouch may then send a synthesised key to the same
      // scene. Mode 1 gets no pad handling.
      switch(this.mode) {
         case 0:
            this.pipes.onPointer(x, y);
            this.handleTouch(x, y);
            break;
         case 1:
            this.wheel.pointerPressed(x, y);
            break;
         case 2:
            this.battle.pointerPressed(x, y);
            this.handleTouch(x, y);
      }

   }

   @Override
   public void paint(Graphics g) {
      // An exception from a scene's paint is printed, and the rest of that frame is skipped.
      try {
         g.setClip(0, 0, Screen.width, Screen.height);
         switch(this.mode) {
            case 0:
               this.pipes.paint(g);
               // handleTouch acts only while Game.screen.dirty is true, and paint sets it here
               // for modes 0 and 2.
               Game.screen.dirty = true;
               Game.screen.drawMenuIcons(g);
               break;
            case 1:
               this.wheel.paint(g);
               break;
            case 2:
               this.battle.paint(g);
               Game.screen.dirty = true;
               Game.screen.drawMenuIcons(g);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   @Override
   public void pointerReleased(int x, int y) {
      switch(this.mode) {
         case 2:
            this.battle.pointerReleased(x, y);
      }

      // Cleared in every mode, after the battle scene has seen the release.
      Game.screen.heldButton = -1;
   }

   @Override
   public void update() {
   }

   public void handleTouch(int x, int y) {
      // The pad is hit-tested only once Game.screen.pressDepth has reached 3.
      if(Game.screen.dirty && Game.screen.pressDepth >= 3) {
         // Action square: 120 px wide and tall, its left edge 135 px from the right of the screen
         // and its top 115 px from the bottom; a hit sends key -5.
         if(Game.hitTest(x, y, Screen.width - 75 - 60, Screen.height - 55 - 60, 120, 120)) {
            this.keyPressed(-5);
         }

         // The direction pad square is split along its diagonals into four triangles.
         int padTop = Screen.height - 72 - 80;
         if(Game.hitTest(x, y, 10, padTop, 160, 160)) {
            // With dx = x - 10 and dy = y - padTop: dx >= dy together with 160 - dx >= dy is the
            // top triangle (-1); otherwise dx >= dy is the right triangle (-4), then left (-3) and
            // bottom (-2). Example: dx 140 and dy 80 fail 160 - dx >= dy, so -4 is sent.
            if(x - 10 >= y - padTop && 170 - x >= y - padTop) {
               this.keyPressed(-1);
            } else if(x - 10 >= y - padTop) {
               this.keyPressed(-4);
            } else if(x - 10 < y - padTop && 170 - x >= y - padTop) {
               this.keyPressed(-3);
            } else if(x - 10 <= y - padTop && 170 - x <= y - padTop) {
               this.keyPressed(-2);
            }
         }
      }

   }
}
