package com.game.ui;

import java.io.DataInputStream;
import java.util.Hashtable;

/**
 * The animation resources ("/anim/<id>") by id, kept while in use. load binds a resource to an
 * animation, reading it on first use; load and retain count the users that keep it loaded, and
 * release gives one back.
 */
public class Registry {
    /** Id of the hero's animation resource; the hero's role animations name it. */
    public static final short HERO_KIND = 1;

    private static Registry instance;

    /** Short id -> Frames. */
    public Hashtable table = new Hashtable();

    public static void init() {
        if (instance == null) {
            instance = new Registry();
        }
    }

    public static Registry getInstance() {
        init();
        return instance;
    }

    private Frames get(short id) {
        Frames f = (Frames) table.get(new Short(id));
        if (f == null) {
            try {
                DataInputStream dis = DrawUtil.openStream("/anim/" + id);
                f = Frames.read(id, dis);
                dis.close();
            } catch (Exception e) {
                System.out.println("anim " + id + ": " + e);
                return null;
            }
            table.put(new Short(id), f);
        }
        return f;
    }

    /**
     * Gives the animation the resource's frames and images. Each animation counts one use of
     * the resource and of its images, which releaseResources gives back: the single image, or the
     * array when there are several.
     */
    public void load(short id, Animation2 target) {
        Frames f = retain(id);
        if (f == null) {
            return;
        }
        target.frames = f;
        Assets assets = Assets.getInstance();
        int count = f.imageIds.length;
        for (int i = 0; i < count; i++) {
            f.images[i] = assets.loadImage(f.imageIds[i]);
        }
        target.images = f.images;
        target.image = count > 0 ? f.images[0] : null;
        target.singleImage = count == 1;
    }

    /**
     * Counts one more user of the resource, reading it if needed.
     */
    public Frames retain(short id) {
        Frames f = get(id);
        if (f != null) {
            f.refs++;
        }
        return f;
    }

    public void release(int id) {
        release((Frames) table.get(new Short((short) id)));
    }

    /**
     * Counts one user less; the last one drops the resource, to be read again on next use.
     */
    public void release(Frames f) {
        if (f == null) {
            return;
        }
        f.refs--;
        if (f.refs <= 0) {
            table.remove(new Short(f.id));
        }
    }
}
