package com.game.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen2 extends BaseScreen implements DialogListener, Runnable {

   int phase;
   boolean halted;
   Image panelImage;
   int[] charPositions;
   int[] charColors;
   boolean enabled;
   boolean[] slotFlags;
   Animation effectAnim;
   boolean battleFlag;
   int pathIndexB;
   int tickCount;
   ScriptRunner canvas;
   int frameCount;
   public Animation panelItem;
   boolean introActive;
   char[] textChars;
   int[] lineLengths;
   int scrollOffset;
   char[] scriptChars;
   int scriptPos;
   int scriptLen;
   boolean scriptDone;
   int scriptAlpha;
   boolean active;
   int animTicks;
   Animation joystickAnim;
   Image iconFlag;
   boolean commandPending;
   int commandId;
   int commandDelay;
   boolean blinkPhase;
   boolean canInput;
   boolean swordGuideActive;
   int dialogStep;
   int[] starPositions;
   int eventTail;
   boolean phaseTipDone;
   boolean phaseTipActive;
   int equipIndex;
   boolean helpTipDone;
   boolean helpTipActive;
   boolean mapGuideActive;
   int taskIndex;
   int viewX;
   boolean tipOverlayShown;
   int viewY;
   int leftMenuIndex;
   MenuPanel[] leftMenu;
   boolean detailMode;
   MenuPanel selectedMenu;
   boolean drawn;
   int menuBaseX;
   private int[] trailPositions;
   private int trailFrame;
   private int trailType;
   private boolean hasPlayerMarker;
   private int markerFrame;
   private boolean fadeHoldBlack;
   private boolean fadeHeldBlack;
   private Animation[] fxBursts;
   private int introTicks;
   private boolean arrowsActive;
   private boolean trailActive;
   int[] slotValues;
   private Image buttonImage;
   char[] nameChars;
   char[] levelChars;
   char[] valueChars;
   boolean pending;
   Animation cursorAnim;
   Animation highlightAnim;
   boolean introMode;
   Image introImage;
   int[] fxPoints;
   Animation effectC;
   int[] eventQueue;
   int fadeLimit;
   int anchorY;
   private int arrowIndex;
   final int[][] arrowOffsets;
   private int currentMode;
   int menuState;
   final int maxItems;
   BitmapFont textRenderer;
   GameState gameState2;
   MessageBox messageBox;
   char[] detailChars;

   // Draws one frame of the screen transition selected by commandId and reports when it ends.
   private void paintTransition(Graphics g) {
      if (commandPending) {
         int w = screenWidth;
         int h = screenHeight;
         switch (commandId) {
            case 1:
               g.setColor(0);
               g.fillRect(0, 0, commandDelay, h);
               int blockW;
               int blink;
               if (blinkPhase) {
                  blockW = 12;
                  blink = 3;
               } else {
                  blockW = 8;
                  blink = 7;
               }

               blinkPhase = !blinkPhase;
               // The two trailing bars switch width every frame, which makes them flicker behind
               // the solid wipe that moves 10 pixels per frame.
               g.fillRect(commandDelay + 10, 0, blockW, h);
               g.fillRect(commandDelay + 25, 0, blink, h);
               commandDelay += 10;
               if (commandDelay >= w) {
                  commandPending = false;
                  canvas.onCallback(0, 0, null);
               }
               break;
            case 2:
               g.setColor(0);

               // There is one strip per 15 pixels, and each grows by 2 per frame. They cover their
               // columns once the width passes 15.
               for (int sx = 0; sx < w; sx += 15) {
                  g.fillRect(sx, 0, commandDelay, h);
               }

               commandDelay += 2;
               if (commandDelay > 15) {
                  commandPending = false;
                  canvas.onCallback(0, 0, null);
               }
               break;
            case 3:
               g.setColor(0);

               for (blockW = 0; blockW < h; blockW += 20) {
                  for (blink = 0; blink < w; blink += 20) {
                     g.fillRect(blink, blockW, commandDelay, commandDelay);
                  }
               }

               commandDelay += 2;
               if (commandDelay > 20) {
                  commandPending = false;
                  canvas.onCallback(0, 0, null);
               }
               break;
            case 4:
               g.setColor(0);
               // Shift binds weaker than minus, so this is (20 - commandDelay) >> 1 and each
               // square stays centred in its 20-pixel cell. For example, at commandDelay 10 the
               // offset is 5.
               blockW = 20 - commandDelay >> 1;

               for (blink = 0; blink < h; blink += 20) {
                  for (int sx = 0; sx < w; sx += 20) {
                     g.fillRect(sx + blockW, blink + blockW, commandDelay, commandDelay);
                  }
               }

               commandDelay += 2;
               if (commandDelay > 20) {
                  commandPending = false;
                  canvas.onCallback(0, 0, null);
               }
               break;
            case 5:
               g.setColor(0);
               // This is (w - commandDelay) >> 1, which keeps the growing circle centred on the
               // screen.
               g.fillArc(w - commandDelay >> 1, h - commandDelay >> 1, commandDelay, commandDelay, 0, 360);
               commandDelay += 30;
               if (commandDelay > h) {
                  commandPending = false;
                  canvas.onCallback(0, 0, null);
               }
               break;
            case 6:
               g.setColor(0);
               int bw = commandDelay;

               // Each 36-pixel row holds 9 squares that grow from 0 to 32 in steps of 4, spaced 30
               // apart. Everything right of the last square is filled solid. commandDelay goes
               // down by 30 each frame, which slides the pattern left until it passes -w.
               for (int blockSize = 0; blockSize < h; blockSize += 36) {
                  int bx = 0;
                  bw = commandDelay;

                  for (int j = 0; j < 9; ++j) {
                     g.fillRect(bw, (36 - bx) / 2 + blockSize, bx, bx);
                     bx += 4;
                     bw += 30;
                  }
               }

               int arrow = bw + 5;
               g.fillRect(arrow, 0, w - arrow, h);
               commandDelay -= 30;
               if (commandDelay < -w) {
                  commandPending = false;
                  canvas.onCallback(0, 0, null);
               }
               break;
            case 7:
               int r = commandDelay;
               g.setColor(0);

               for (int seg = 0; seg < 12; ++seg) {
                  // There are 12 sectors 30 degrees apart, each commandDelay degrees wide, so they
                  // meet at 30. The oversized oval reaches past the screen corners.
                  g.fillArc(-80, -80, w + 160, h + 160, r, commandDelay);
                  r += 30;
               }

               commandDelay += 2;
               if (commandDelay > 30) {
                  commandPending = false;
                  canvas.onCallback(0, 0, null);
               }
               break;
            case 8:
               g.setColor(0);

               // The loop moves forward 8 pixels per pass. Each pass fills a left bar on one
               // 4-pixel row and a right bar on the next, so the two sides close in.
               for (blockW = 0; blockW < h; blockW += 4) {
                  g.fillRect(0, blockW, commandDelay, 4);
                  blockW += 4;
                  g.fillRect(w - commandDelay, blockW, commandDelay, 4);
               }

               commandDelay += 20;
               if (commandDelay > w) {
                  commandPending = false;
                  canvas.onCallback(0, 0, null);
               }
               break;
            case 9:
            case 11:
               if (commandDelay <= fadeLimit >> 1) {
                  int[] pixels = fxPoints;
                  int pixelCount = pixels.length;

                  for (int i = 0; i < pixelCount; ++i) {
                     pixels[i] &= 16777215;
                     // The alpha byte is commandDelay * anchorY, so the overlay becomes more
                     // opaque each frame while the RGB bits kept by the mask stay as they are.
                     pixels[i] |= commandDelay * anchorY << 24;
                  }

                  ++commandDelay;
                  blockW = w >> 1;
                  blink = h >> 1;
                  // One buffer of w/2 by h/2 pixels, with row length blockW, is drawn into all
                  // four quadrants.
                  DrawUtils.drawBlock(g, pixels, 0, blockW, 0, 0, blockW, blink, true);
                  DrawUtils.drawBlock(g, pixels, 0, blockW, 0, blink, blockW, blink, true);
                  DrawUtils.drawBlock(g, pixels, 0, blockW, blockW, 0, blockW, blink, true);
                  DrawUtils.drawBlock(g, pixels, 0, blockW, blockW, blink, blockW, blink, true);
               } else if (fadeHoldBlack) {
                  fadeHeldBlack = true;
                  fxPoints = null;
                  commandPending = false;
                  g.setColor(0);
                  g.fillRect(0, 0, w, h);
               } else {
                  g.setColor(16777215);
                  g.fillRect(0, 0, w, h);
                  fxPoints = null;
                  commandPending = false;
                  canvas.onCallback(0, 0, null);
               }
               break;
            case 10:
               if (commandDelay <= fadeLimit >> 1) {
                  int[] pixels = fxPoints;
                  int pixelCount = pixels.length;

                  for (int i = 0; i < pixelCount; ++i) {
                     pixels[i] &= 16777215;
                     // The reverse of cases 9 and 11: the alpha byte starts at 255 and drops by
                     // anchorY per frame.
                     pixels[i] |= 255 - commandDelay * anchorY << 24;
                  }

                  ++commandDelay;
                  blockW = w >> 1;
                  blink = h >> 1;
                  DrawUtils.drawBlock(g, pixels, 0, blockW, 0, 0, blockW, blink, true);
                  DrawUtils.drawBlock(g, pixels, 0, blockW, 0, blink, blockW, blink, true);
                  DrawUtils.drawBlock(g, pixels, 0, blockW, blockW, 0, blockW, blink, true);
                  DrawUtils.drawBlock(g, pixels, 0, blockW, blockW, blink, blockW, blink, true);
               } else {
                  // In mode 3 the buffer is kept and refilled with one fixed packed value instead
                  // of being released, so fxPoints stays non-null afterwards.
                  if (currentMode == 3) {
                     int[] pixels = fxPoints;
                     int pixelCount = pixels.length;

                     for (int i = 0; i < pixelCount; ++i) {
                        pixels[i] = -1939981902;
                     }
                  } else {
                     fxPoints = null;
                  }

                  commandPending = false;
                  canvas.onCallback(0, 0, null);
               }
               break;
            case 107:
               int alpha = commandDelay;
               g.setColor(0);

               for (int seg = 0; seg < 8; ++seg) {
                  // There are 8 sectors 45 degrees apart, and they shrink as commandDelay counts
                  // down to 0. This case alone checks canvas for null.
                  g.fillArc(-40, -40, 320, 400, alpha, commandDelay);
                  alpha += 45;
               }

               --commandDelay;
               if (commandDelay <= 0) {
                  commandPending = false;
                  if (canvas != null) {
                     canvas.onCallback(0, 0, null);
                  }
               }
         }
      }

   }

   // Runs triangles around the screen border towards the first party member.
   private void paintOrbit(Graphics g) {
      if (GameState.getInstance().party[0] != null && GameState.getInstance().party[0].kind == 7) {
         int perimeter = (screenWidth << 1) + (screenHeight << 1);
         if (starPositions == null) {
            starPositions = new int[10];
            // Ten triangles are spread evenly along the border. They keep their positions between
            // frames because the array is created only once.
            int spacing = perimeter / 10;

            for (int i = 0; i < 10; ++i) {
               starPositions[i] = spacing * i;
            }
         }

         int n = starPositions.length;

         for (int i = 0; i < n; ++i) {
            starPositions[i] += 40;
            // The position wraps only when it is strictly greater, and perimeterPoint(perimeter)
            // maps back to the top-left corner.
            if (starPositions[i] > perimeter) {
               starPositions[i] -= perimeter;
            }

            int head = this.perimeterPoint(starPositions[i]);
            int headX = head >> 16 & '\uffff';
            int headY = head & '\uffff';
            int tailPosition = starPositions[i] - 30;
            if (tailPosition < 0) {
               tailPosition += perimeter;
            }

            int tailOffset = this.perimeterPoint(tailPosition);
            int originX = GameState.getInstance().party[0].posX - viewX;
            int originY = GameState.getInstance().party[0].posY - viewY;
            g.setColor(16776960);
            // Each triangle joins a head point, a tail point 30 units behind it on the border, and
            // the first party member's screen position.
            g.fillTriangle(headX, headY, tailOffset >> 16 & '\uffff', tailOffset & '\uffff', originX, originY);
         }
      }

   }

   private void onLeftSoftKey(int code) {
      if (code == -7) {
         introActive = false;
         canvas.unlock();
      }

   }

   private void paintScrollingText(Graphics g) {
      DrawUtils.fillBackground(g, 0);
      int maxWidth = screenWidth - 40;
      g.setClip(20, 20, maxWidth, screenHeight - 40);
      int drawY = 20 - scrollOffset;
      int nextIndex = 0;
      // Each charPositions entry is packed as length << 16 | start and marks one coloured span.
      // The next entry is read as soon as a span ends, so the array needs one entry past the last
      // span. lineLengths likewise needs an entry for every line the text reaches.
      int nextLength = charPositions[nextIndex];
      int colorStart = nextLength & '\uffff';
      int colorLength = nextLength >> 16;
      int totalChars = textChars.length;
      int capacity = 0;
      int colorIndex = 0;
      int lineCapacity = lineLengths[colorIndex];
      int currentWidth = 0;
      int drawX = 20;

      label36:
      for (int i = 0; i < totalChars; ++i) {
         while (true) {
            if (lineCapacity != 0) {
               if (i == colorStart) {
                  g.setColor(charColors[nextIndex]);
               }

               char ch = textChars[i];
               int charWidth = textRenderer.charWidth(ch);
               if (currentWidth + charWidth > maxWidth) {
                  // Lines are 21 pixels apart. A character that would overflow maxWidth starts a
                  // new line before it is drawn.
                  drawY += 21;
                  drawX = 20;
                  currentWidth = charWidth;
               } else {
                  currentWidth += charWidth;
               }

               textRenderer.drawChar(g, ch, drawX, drawY);
               drawX += charWidth;
               if (i >= totalChars - 1) {
                  break label36;
               }

               if (i + 1 == colorStart + colorLength) {
                  ++nextIndex;
                  nextLength = charPositions[nextIndex];
                  // Text after a coloured span goes back to white until the next span starts.
                  g.setColor(16777215);
                  colorStart = nextLength & '\uffff';
                  colorLength = nextLength >> 16;
               }

               ++capacity;
               if (capacity == lineCapacity) {
                  capacity = 0;
                  ++colorIndex;
                  lineCapacity = lineLengths[colorIndex];
                  drawY += 21;
                  drawX = 20;
                  currentWidth = 0;
               }
               break;
            }

            // This point is reached only when lineCapacity is 0, meaning an empty line. It moves
            // down one line and reads the next length without using up a character.
            drawY += 21;
            ++colorIndex;
            lineCapacity = lineLengths[colorIndex];
            drawX = 20;
         }
      }

      int totalHeight = drawY - (20 - scrollOffset);
      // The text scrolls 3 pixels per frame. It ends once the offset reaches the total drawn
      // height, and then canvas is unlocked.
      scrollOffset += 3;
      if (scrollOffset >= totalHeight) {
         introActive = false;
         scrollOffset = 0;
         canvas.unlock();
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(16777215);
      // Anchor 40 is Graphics.BOTTOM | RIGHT, which pins the label to the bottom-right corner.
      // handlePointerExit tests the matching 75x26 area there.
      textRenderer.drawString(g, "\u8df3\u8fc7", screenWidth, screenHeight, 40);
   }

   private void handleSelectKey(int code) {
      if (code == -5 || code == 53) {
         switch (dialogStep) {
            case 0:
               messageBox.close();
               int[] colorsLength = new int[]{34, 4};
               int[] textColors = new int[]{16777215, 16711680};
               messageBox.showColored("\u98de\u5251\u5171\u6709\u516b\u628a\uff0c\u53ef\u4ee5\u901a\u8fc7\u5267\u60c5\u6216\u8005\u8d2d\u4e70\u83b7\u5f97\uff0c\u51d1\u9f50\u516b\u628a\u98de\u5251\u53ef\u83b7\u5f97\u4e0a\u53e4\u795e\u5251-\u6c90\u5929\u795e\u5251".toCharArray(), colorsLength, textColors);
               // The message spans pair with the colours by index. Scene 9 opened here is closed
               // in step 1, so the two calls stay paired.
               Engine.player.beginScene((short) 9);
               loadItemInfo(1, 0);
               dialogStep = 1;
               break;
            case 1:
               Engine.player.endScene((short) 9);
               resetDialog();
               messageBox.close();
               // Step 1 gives the message box callback back to this screen and turns input back
               // on.
               messageBox.callback = this;
               swordGuideActive = false;
               canInput = true;
         }
      }

   }

   private void paintBursts(Graphics g) {
      if (fxBursts != null) {
         // animTicks is not reset here, so it must be below 10 when a new set of bursts starts, or
         // the bursts end at once.
         animTicks += 1;
         if (animTicks >= 10) {
            if (canvas != null && canvas.opcode == 53) {
               canvas.onCallback(phase, pathIndexB, null);
            }

            fxBursts = null;
         } else {
            for (int i = 0; i < fxBursts.length; ++i) {
               fxBursts[i].paint(g, viewX, viewY);
               fxBursts[i].update();
            }
         }
      }

   }

   private void handleGameOverKey(int code) {
      if (code == -7) {
         Engine.showBanner("GAMEOVER", 1);
      }

   }

   // Stores a packed key event in the ring buffer.
   private synchronized void logEvent(int event, int code) {
      // The key code goes in the high 16 bits, so negative codes fill the top half. For example,
      // logEvent(-7, 0) stores 0xFFF90000, and a reader must shift right with sign (>> 16) to get
      // -7 back. The method is synchronized so that every writer of eventTail stays consistent.
      // Nothing checks for a full buffer, so the oldest entry is overwritten.
      eventQueue[eventTail] = event << 16 | code;
      ++eventTail;
      if (eventTail >= eventQueue.length) {
         eventTail = 0;
      }

   }

   private void paintEffect(Graphics g) {
      if (effectAnim != null) {
         effectAnim.paint(g, viewX, viewY);
         if (effectAnim.isFinished()) {
            if (canvas != null) {
               canvas.onEvent(active ? 1 : 0, pathIndexB, canvas);
            }

            // With battleFlag the effect plays once and is released. Without it, it loops, and
            // canvas is notified every time it finishes.
            if (battleFlag) {
               effectAnim = null;
               battleFlag = false;
            } else {
               effectAnim.reset();
            }
         } else {
            effectAnim.update();
         }
      }

   }

   private void handleExitKey(int code) {
      // Skipping works only after introTicks passes fadeLimit, so the fade cannot be cut short.
      if ((code == -5 || code == 53) && introTicks > fadeLimit) {
         introMode = false;
         introImage = null;
         fxPoints = null;
         canvas.resetSubScript();
         canvas.step();
      }

   }

   private void handlePointerMenu(int x, int y) {
      int x0 = screenWidth - (iconFlag.getWidth() >> 1) - 20;
      int y0 = 10;
      int w = iconFlag.getWidth() >> 1;
      int h = iconFlag.getHeight();
      // The two buttons are each half of iconFlag's width. When loadingProgress is 1 the first
      // button sits below the second; otherwise it sits to the left. The first button is tested
      // first.
      if (GameCanvas.loadingProgress == 1) {
         y0 = 10 + iconFlag.getHeight();
         x0 = screenWidth - (iconFlag.getWidth() >> 1) - 20;
      } else {
         x0 -= iconFlag.getWidth() >> 1;
      }

      if (Engine.inRect(x, y, x0, y0, w, h)) {
         logEvent(-7, 0);
      } else if (Engine.inRect(x, y, screenWidth - (iconFlag.getWidth() >> 1) - 20, 10, w, h)) {
         logEvent(-6, 0);
      }

   }

   private void paintTrail(Graphics g) {
      if (trailActive) {
         int[] pos = trailPositions;
         int count = pos.length;

         for (int i = 0; i < count; ++i) {
            int drawX = (pos[i] >> 16 & '\uffff') - viewX;
            // Trail points are world coordinates packed as x << 16 | y. The trail stops after one
            // pass through the trailType sequence.
            int drawY = (pos[i] & '\uffff') - viewY;
            if (drawX > 0 || drawY > 0) {
               panelItem.frames.drawFrame(g, trailType, trailFrame, drawX, drawY, panelItem);
            }
         }

         ++trailFrame;
         if (trailFrame >= panelItem.frames.lengthOf(trailType)) {
            trailFrame = 0;
            trailActive = false;
         }
      }

   }

   // Maps a distance along the screen border (clockwise from the top-left corner) to a packed x << 16 | y point.
   private int perimeterPoint(int distance) {
      // Four edges in clockwise order: top, right, bottom, then left. For example, on a 240x320
      // screen (perimeter 1120), distance 300 gives (240, 60) and distance 600 gives (200, 320).
      // The left edge returns only y = 1120 - distance, with x = 0.
      return distance < screenWidth ? distance << 16 | 0 : (distance < screenWidth + screenHeight ? screenWidth << 16 | distance - screenWidth : (distance < (screenWidth << 1) + screenHeight ? (screenWidth << 1) + screenHeight - distance << 16 | screenHeight : (screenWidth << 1) + (screenHeight << 1) - distance));
   }

   private void handlePointerExit(int x, int y) {
      if (Engine.inRect(x, y, screenWidth - 75, screenHeight - 26, 75, 26)) {
         logEvent(-7, 0);
      }

   }

   private void paintArrows2(Graphics g) {
      if (arrowsActive) {
         int[] arrowStep = new int[]{3, -3, 1, -1};
         // The offsets 3, -3, 1, -1 are used one per frame. Movement is horizontal unless facing
         // is 0 or 1. The translation stays on g for everything drawn after it in the frame.
         if (arrowIndex > 3) {
            arrowsActive = false;
         } else if (Engine.player.facing != 0 && Engine.player.facing != 1) {
            g.translate(arrowStep[arrowIndex], 0);
            ++arrowIndex;
         } else {
            int step = arrowStep[arrowIndex];
            g.translate(0, arrowStep[arrowIndex]);
            ++arrowIndex;
         }
      }

   }

   private void advanceScript(int keyCode) {
      switch (keyCode) {
         case -5:
         case 53:
            if (!scriptDone) {
               // '$' separates pages. One press extends scriptLen to the next '$' or to the last
               // character. A press while standing on a '$' moves past it to the next page.
               int pos = scriptPos + scriptLen;
               // Reaching the last character finishes the script and sets its alpha to fully
               // opaque.
               if (pos == scriptChars.length - 1) {
                  scriptDone = true;
                  scriptAlpha = 255;
               } else if (scriptChars[pos] != '$') {
                  int len = scriptChars.length;

                  while (pos < len) {
                     if (scriptChars[pos] != '$' && pos != len - 1) {
                        ++pos;
                     } else {
                        scriptLen = pos - scriptPos;
                        break;
                     }
                  }
               } else {
                  scriptPos += scriptLen + 1;
                  scriptLen = 0;
                  if (scriptPos >= scriptChars.length) {
                     scriptDone = true;
                     scriptAlpha = 255;
                  }
               }
            }
      }

   }

   private final void handlePointerSelect(int x, int y) {
      if (Engine.inRect(x, y, 0, 0, screenWidth, screenHeight)) {
         logEvent(-5, 0);
      }

   }

   private void paintPortrait(Graphics g) {
      if (drawn) {
         int x = Engine.player.posX;
         int y = Engine.player.posY;
         // Only facing values 0 to 3 change the sequence; any other value keeps the previous one.
         // The animation plays once, then drawn is cleared.
         switch (Engine.player.facing) {
            case 0:
               joystickAnim.sequence = 0;
               break;
            case 1:
               joystickAnim.sequence = 1;
               break;
            case 2:
               joystickAnim.sequence = 2;
               break;
            case 3:
               joystickAnim.sequence = 3;
         }

         joystickAnim.posX = x;
         joystickAnim.posY = y;
         joystickAnim.paint(g, this.viewX, this.viewY);
         joystickAnim.update();
         if (joystickAnim.isFinished()) {
            joystickAnim.reset();
            drawn = false;
         }
      }

   }

   private final void handleTutorialKey3(int code) {
      if (code == -5 || code == 53) {
         switch (taskIndex) {
            case 0:
               messageBox.close();
               selectedMenu = leftMenu[leftMenuIndex];
               detailMode = true;
               messageBox.show("\u5728\u5c0f\u5730\u56fe\u4e2d\u53ef\u4ee5\u67e5\u770b\u5f53\u524d\u4e3b\u7ebf\u4efb\u52a1\u5b8c\u6210\u7684\u4f4d\u7f6e");
               taskIndex = 1;
               break;
            case 1:
               messageBox.close();
               menuState = 5;
               leaveState();
               centerMapView();
               messageBox.show("\u901a\u8fc7\u65b9\u5411\u952e\u53ef\u4ee5\u79fb\u52a8\u5c0f\u5730\u56fe\u663e\u793a\u7684\u533a\u57df\uff0c\u5934\u50cf\u56fe\u6807\u662f\u60a8\u6240\u5728\u7684\u4f4d\u7f6e\uff0c\u53f9\u53f7\u56fe\u6807\u662f\u5b8c\u6210\u4e3b\u7ebf\u4efb\u52a1\u6240\u5728\u7684\u5730\u56fe\u4f4d\u7f6e");
               taskIndex = 2;
               break;
            case 2:
               messageBox.close();
               mapGuideActive = false;
               messageBox.callback = this;
               // canvas is notified once and then set to null, so later code on this screen sees
               // null.
               if (canvas != null) {
                  canvas.onCallback(0, 0, null);
                  canvas = null;
               }
         }
      }

   }

   private final void handlePointerButtons(int x, int y) {
      int x0 = menuBaseX + 120;
      // The two 14x14 hit areas act like pressing left (-3) and right (-4).
      if (Engine.inRect(x, y, 107, 158, 14, 14)) {
         onKeyPressed(-3);
      } else if (Engine.inRect(x, y, x0, 158, 14, 14)) {
         onKeyPressed(-4);
      }

   }

   private void paintOverlay(Graphics g) {
      if (effectC != null) {
         // Four copies are placed at quarter and three-quarter offsets. For example, with a width
         // of 240 the x offsets are -60 and -180.
         effectC.paintAt(g, -(screenWidth >> 2), -(screenHeight >> 2) + 50);
         effectC.paintAt(g, -(screenWidth >> 2), -(screenHeight >> 2) * 3 + 50);
         effectC.paintAt(g, -(screenWidth >> 2) * 3, -(screenHeight >> 2) + 50);
         effectC.paintAt(g, -(screenWidth >> 2) * 3, -(screenHeight >> 2) * 3 + 50);
         effectC.update();
         if (effectC.isFinished()) {
            effectC = null;
         }
      }

   }

   private final void handleHelpKey(int code) {
      if (code == -5 || code == 53) {
         messageBox.close();
         tipOverlayShown = false;
         helpTipDone = true;
         helpTipActive = false;
         messageBox.callback = this;
         messageBox.offsetY = 0;
      }

   }

   private final void handlePointerButton(int x, int y) {
      int width = buttonImage.getWidth();
      int height = buttonImage.getHeight();
      if (Engine.inRect(x, y, screenWidth - buttonImage.getWidth() - 10, 10, width, height)) {
         logEvent(-7, 0);
      }

   }

   private void paintPlayerMarker(Graphics g) {
      if (hasPlayerMarker && gameState2.party[0] != null) {
         int x = gameState2.party[0].posX - viewX;
         int y = gameState2.party[0].posY - 30 - viewY;
         int width;
         // Frames 0 to 3 draw three nested bars whose widths come from arrowOffsets. Frame 4 draws
         // a 2-pixel line and unpauses the party member. After that nothing is drawn, but
         // markerFrame keeps counting.
         if (markerFrame == 0 || markerFrame == 1 || markerFrame == 2 || markerFrame == 3) {
            width = arrowOffsets[markerFrame][0];
            g.setColor(8984834);
            g.fillRect(x - (width >> 1), y, width, screenHeight);
            g.setColor(16724231);
            g.fillRect(x - (width >> 1) + arrowOffsets[markerFrame][1], y, width - (arrowOffsets[markerFrame][1] << 1), screenHeight);
            g.setColor(8984834);
            g.fillRect(x - (width >> 1) + arrowOffsets[markerFrame][2], y, width - (arrowOffsets[markerFrame][2] << 1), screenHeight);
            // The test always uses the frame-0 width from arrowOffsets[0][0], whatever the current
            // frame is.
            if (x - (width >> 1) <= Engine.player.posX - viewX && x - (width >> 1) + arrowOffsets[0][0] >= Engine.player.posX - viewX) {
               Engine.player.lastPath = gameState2.party[0].cursorPos.clone();
            }
         } else if (markerFrame == 4) {
            g.setColor(16724231);
            x--;
            g.fillRect(x, y, 2, screenHeight);
            gameState2.party[0].paused = false;
         }

         ++markerFrame;
      }

   }

   private final void handlePhaseKey(int code) {
      if (code == -5 || code == 53) {
         switch (equipIndex) {
            case 0:
               messageBox.close();
               phaseTipActive = false;
               phaseTipDone = true;
               tipOverlayShown = false;
               messageBox.callback = this;
               messageBox.offsetY = 0;
         }
      }

   }

   private final void handlePointerIgnored(int x, int y) {
   }
}
