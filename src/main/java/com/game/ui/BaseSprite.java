package com.game.ui;

/**
 * The base of every sprite on the map: the hero, monsters and NPCs, projectiles and treasure
 * boxes. It holds the position and the next step (targetX/Y), state and direction, the action
 * script (Animation) that picks the frame sequence per direction and step, hit points, the mount,
 * and scripted walks started by a ScriptPlayer.
 */
public class BaseSprite extends Animation2 {
    public String name;
    /** Set while the sprite sits in one of the three sprite layers. */
    public boolean visible;
    public boolean present;
    public boolean offscreen;
    public int state;
    // 0 up, 1 down, 2 left, 3 right
    public int direction;
    // the position the current step moves to
    public int targetX;
    public int targetY;
    // pixels per step, set by the action script; a negative speed moves backward
    public int moveSpeed;
    public int hp;
    public int maxHp;
    public int attack;
    /** The action script of the current state; it holds the sequence per direction and step. */
    public Animation animation;
    public int actionStep;
    public boolean halted;
    public boolean onPath;
    public boolean stunned;
    /**
     * False while a script plays its own animation on the sprite: the end of the sequence then
     * calls back the script instead of running the sprite's state machine.
     */
    public boolean autoPlay = true;
    public boolean locked;
    public BaseSprite mount;
    public long lastMoveTime;
    public Frames savedFrames;
    public short savedSequence;
    public boolean overridden;
    public boolean waitForEnd;
    /** The script called back when a scripted walk arrives or a scripted animation ends. */
    public ScriptPlayer ownerScript;
    public Object tag;
    public Rect bounds = new Rect();
    // end point of a scripted walk
    int pathX;
    int pathY;

    /**
     * State or direction changed: pick the action script for the state and restart it at step 0.
     */
    public void refresh() {
        selectAnimation();
        autoPlay = true;
        // A state without an action script keeps the frames it shows.
        if (animation != null) {
            resetFrame();
            animation.apply(this);
        }
    }

    /**
     * Picks the action script for the current state. The subclasses know where their scripts are.
     */
    public void selectAnimation() {
    }

    /**
     * Binds the frames the action script names (when others are bound), and starts its step 0
     * for the current direction.
     */
    public void resetFrame() {
        actionStep = 0;
        if (frames == null || frames.id != animation.framesId) {
            Registry.getInstance().load(animation.framesId, this);
        }
        sequence = animation.lookup(direction, 0);
        reset();
    }

    /**
     * Direction changed within the same state: the same step in the new direction.
     */
    public void applyDirection() {
        sequence = animation.lookup(direction, actionStep);
        reset();
    }

    /**
     * Called once per game frame by the world: input, AI and movement.
     */
    public void updateAi() {
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * A script's own animation loops on itself, and calls back the script that started it each
     * time it has played through.
     */
    @Override
    public void update() {
        if (!autoPlay && !skipNext && isLastFrame()) {
            if (ownerScript != null) {
                ownerScript.onCallback(0, 0, this);
            }
            reset();
        } else {
            super.update();
        }
    }

    public boolean isMounted() {
        return mount != null;
    }

    /**
     * The position one step of the given size away in direction dir, into targetX/targetY.
     */
    public static void computeStep(BaseSprite s, int dir, int step) {
        s.targetX = s.posX;
        s.targetY = s.posY;
        switch (dir) {
            case 0:
                s.targetY -= step;
                break;
            case 1:
                s.targetY += step;
                break;
            case 2:
                s.targetX -= step;
                break;
            case 3:
                s.targetX += step;
                break;
            default:
                break;
        }
    }

    /**
     * Moves the sprite within its sprite layer.
     */
    public void setPosition(int x, int y) {
        Game.actorLayer.reschedule(this, x, y);
    }

    /**
     * A sprite without a home of its own just stands there.
     */
    public void setHome(int x, int y) {
        if (visible) {
            setPosition(x, y);
        } else {
            posX = x;
            posY = y;
        }
    }

    /**
     * Starts a scripted walk to (x, y); the listener is called back on arrival.
     */
    public void walkTo(ScriptPlayer listener, int x, int y) {
        ownerScript = listener;
        pathX = x;
        pathY = y;
        onPath = true;
    }

    public boolean isMoving() {
        return onPath;
    }

    /**
     * Ends a scripted walk where the sprite stands; with notify, the walk's script is called back
     * as on arrival.
     */
    public void stopMoving(boolean notify) {
        onPath = false;
        state = 2;
        refresh();
        if (notify && ownerScript != null) {
            ScriptPlayer script = ownerScript;
            ownerScript = null;
            script.onCallback(0, direction, this);
        }
    }

    /**
     * One step of a scripted walk, along x first and then along y, through walls. above and below
     * pick the sprite layer as for the role (drawn above or below the actors).
     */
    public void followPath(boolean above, boolean below) {
        int dx = pathX - posX;
        int dy = pathY - posY;
        if (dx == 0 && dy == 0) {
            stopMoving(true);
            return;
        }
        int dir;
        int left;
        if (dx != 0) {
            dir = dx < 0 ? 2 : 3;
            left = Math.abs(dx);
        } else {
            dir = dy < 0 ? 0 : 1;
            left = Math.abs(dy);
        }
        if (dir != direction || state != 1) {
            direction = dir;
            state = 1;
            refresh();
        }
        animation.apply(this);
        int step = Math.abs(moveSpeed);
        // A walk sequence without speed still walks one pixel a frame, so the walk arrives.
        if (step == 0) {
            step = 1;
        }
        if (step > left) {
            step = left;
        }
        computeStep(this, direction, step);
        if (above) {
            Game.upperLayer.reschedule(this, targetX, targetY);
        } else if (below) {
            Game.lowerLayer.reschedule(this, targetX, targetY);
        } else {
            Game.actorLayer.reschedule(this, targetX, targetY);
        }
    }

    /**
     * True on the last frame of the last step of the action script.
     */
    public boolean isAnimationFinished() {
        return (animation == null || actionStep >= animation.stepCount - 1) && isLastFrame();
    }

    /**
     * Gives back the animation resource when the sprite leaves the world.
     */
    public void releaseTemplate() {
        Registry.getInstance().release(frames);
    }
}
