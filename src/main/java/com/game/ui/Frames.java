package com.game.ui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation resource, "/anim/<id>": its image ids, the parts cut from those images, and the
 * frame sequences. A frame has a duration in ticks, three rects relative to the sprite position
 * (bounds of the drawing, base on the ground, layer = hit box) and the parts it draws. Registry
 * keeps the resources by id, and an Animation2 holds one in frames, with its images.
 */
public class Frames {
    public short id;
    /** Resources of one group are shared by the sprites of one kind. */
    public int group;
    public short[] imageIds;
    /** The images of imageIds, shared with the animations bound to the resource. */
    Image[] images;
    int refs;
    // per part: image index (-1 = filled rectangle), srcX, srcY, w, h, colour
    int[][] parts;
    // [sequence][frame]
    byte[][] durations;
    short[][][] rects;
    // [sequence][frame][layer * 4]: part, dx, dy, transform
    short[][][] layers;

    public int getFrameCount(int seq) {
        return durations[seq].length;
    }

    public int getFrameDuration(int seq, int frame) {
        return durations[seq][frame];
    }

    public void getBounds(int seq, int frame, Rect rect) {
        short[] r = rects[seq][frame];
        rect.set(r[0], r[1], r[2], r[3]);
    }

    public void getBaseRect(int seq, int frame, Rect rect) {
        short[] r = rects[seq][frame];
        rect.set(r[4], r[5], r[6], r[7]);
    }

    public void getLayerRect(int seq, int frame, Rect rect) {
        short[] r = rects[seq][frame];
        rect.set(r[8], r[9], r[10], r[11]);
    }

    /**
     * Draws the frame's parts in order with (x, y) as the sprite position.
     */
    public void draw(Graphics g, int seq, int frame, int x, int y, Animation2 a) {
        short[] l = layers[seq][frame];
        for (int i = 0; i < l.length; i += 4) {
            int[] part = parts[l[i]];
            if (part[0] < 0) {
                g.setColor(part[5]);
                g.fillRect(x + l[i + 1], y + l[i + 2], part[3], part[4]);
            } else {
                g.drawRegion(images[part[0]], part[1], part[2], part[3], part[4], l[i + 3], x + l[i + 1], y + l[i + 2],
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    static Frames read(short id, DataInputStream dis) throws IOException {
        Frames f = new Frames();
        f.id = id;
        f.group = dis.readShort();
        int count = dis.readUnsignedByte();
        f.imageIds = new short[count];
        f.images = new Image[count];
        for (int i = 0; i < count; i++) {
            f.imageIds[i] = dis.readShort();
        }
        count = dis.readUnsignedByte();
        f.parts = new int[count][6];
        for (int i = 0; i < count; i++) {
            int[] part = f.parts[i];
            part[0] = dis.readByte();
            part[1] = dis.readShort();
            part[2] = dis.readShort();
            part[3] = dis.readShort();
            part[4] = dis.readShort();
            if (part[0] < 0) {
                part[5] = dis.readInt();
            }
        }
        int seqCount = dis.readUnsignedByte();
        f.durations = new byte[seqCount][];
        f.rects = new short[seqCount][][];
        f.layers = new short[seqCount][][];
        for (int s = 0; s < seqCount; s++) {
            int frameCount = dis.readUnsignedByte();
            f.durations[s] = new byte[frameCount];
            f.rects[s] = new short[frameCount][12];
            f.layers[s] = new short[frameCount][];
            for (int k = 0; k < frameCount; k++) {
                f.durations[s][k] = dis.readByte();
                for (int j = 0; j < 12; j++) {
                    f.rects[s][k][j] = dis.readShort();
                }
                int layerCount = dis.readUnsignedByte();
                short[] l = new short[layerCount * 4];
                for (int j = 0; j < l.length; j += 4) {
                    l[j] = (short) dis.readUnsignedByte();
                    l[j + 1] = dis.readShort();
                    l[j + 2] = dis.readShort();
                    l[j + 3] = (short) dis.readUnsignedByte();
                }
                f.layers[s][k] = l;
            }
        }
        return f;
    }
}
