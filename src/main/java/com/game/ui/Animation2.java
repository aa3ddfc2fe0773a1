/*
 * Plays one frame sequence from a Frames table and draws it at its own position. reset and rewind
 * set the frame count and the first frame's duration, update moves a tick counter frame by frame
 * and loops back to frame 0 after the final tick, and drawSprite culls against the viewport before
 * drawing. Resources taken for it are handed back through releaseResources.
 */
package com.game.ui;

public class Animation2 {
    public short sequence;
    public byte frame;
    public byte tick;
    public boolean singleImage = true;
    boolean stopped;
    public javax.microedition.lcdui.Image image;
    public javax.microedition.lcdui.Image[] images;
    Frames frames;
    Animation2 next;
    int posX;
    int posY;
    public int[] frameDelays;
    int lastFrame;
    /** Frames in the current sequence, lastFrame + 1. */
    int frameCount;
    int frameDuration;
    int drawX;
    int drawY;
    /**
     * When set, the next update call does nothing except clear the flag.
     */
    boolean skipNext;

    static Rect sharedBounds = new Rect();

    /**
     * Gives back the frames and the images taken by Registry.load; singleImage decides whether
     * the single image or the image array is given back.
     */
    public void releaseResources() {
        Registry.getInstance().release(frames);
        if (singleImage) {
            Assets.getInstance().release(image);
        } else {
            Assets.getInstance().release(images);
        }
    }

    public void getBaseRect(Rect rect) {
        frames.getBaseRect(sequence, frame, rect);
    }

    public void getLayerRect(Rect rect) {
        frames.getLayerRect(sequence, frame, rect);
    }

    public void reset() {
        frame = 0;
        tick = 0;
        lastFrame = frames.getFrameCount(sequence) - 1;
        frameCount = lastFrame + 1;
        loadFrameDuration();
    }

    /**
     * A stored duration of 0 is raised to 1 so each frame lasts at least one tick and isLastFrame
     * can be reached.
     */
    public void loadFrameDuration() {
        frameDuration = frames.getFrameDuration(sequence, frame);
        if (frameDuration == 0) {
            frameDuration = 1;
        }
    }

    public void getBounds(Rect rect) {
        frames.getBounds(sequence, frame, rect);
    }

    public void rewind() {
        frame = 0;
        tick = 0;
        lastFrame = frames.getFrameCount(sequence) - 1;
        frameCount = lastFrame + 1;
        loadFrameDuration();
    }

    public boolean isLastFrame() {
        // True only on the final tick of the final frame; with lastFrame 3 and a duration of 2,
        // that is frame 3 at tick 1.
        return frame == lastFrame && tick == frameDuration - 1;
    }

    public void step() {
        update();
    }

    public void drawIfVisible(javax.microedition.lcdui.Graphics g, int camX, int camY) {
        if (Game.screen == null || !Game.screen.suppressDrawing) {
            drawSprite(g, camX, camY);
        }
    }

    public void advanceTick() {
        tick++;
        if (tick >= frameDuration) {
            tick = 0;
            // On the last frame the tick wraps without advancing; through update, the cycle
            // restarts before that can happen.
            if (frame < lastFrame) {
                frame++;
                loadFrameDuration();
            }
        }
    }

    public void update() {
        if (skipNext) {
            skipNext = false;
        } else if (isLastFrame()) {
            restartCycle();
        } else {
            advanceTick();
        }
    }

    void restartCycle() {
        reset();
    }

    public void drawSprite(javax.microedition.lcdui.Graphics g, int camX, int camY) {
        // sharedBounds is one static rect, overwritten by every instance on each draw.
        frames.getBounds(sequence, frame, sharedBounds);
        drawX = posX - camX;
        drawY = posY - camY;
        // The bounds are moved into screen space so they can be compared with the viewport.
        sharedBounds.offset(drawX, drawY);
        // skip drawing when the frame lies outside the visible area
        if (GameCanvas.viewport.intersects(sharedBounds)) {
            try {
                frames.draw(g, sequence, frame, drawX, drawY, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
