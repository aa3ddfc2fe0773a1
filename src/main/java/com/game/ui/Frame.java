package com.game.ui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An item template: name, description, type, price and the effect records that Item applies,
 * with its 16x16 icon in the shared icon sheet. Templates are read from "/item.dat".
 */
public class Frame {
    /** Image id of the icon sheet, 16x16 cells. */
    static final short ICON_SHEET = 300;
    public static Image image;

    public short id;
    public char[] name;
    public char[] description;
    /**
     * 0, 8 and 9 potions, 1 weapon, 2 armor, 3 treasure, 4 talisman, 7 quest item.
     */
    public byte type;
    public int requiredLevel;
    // quality, passed to Item.colorForLevel
    public int rarity;
    // x and y of the icon cell in the icon sheet
    public int iconX;
    public int iconY;
    int price;
    /** s16 count, then count records of (s16 size, s16 type, payload). */
    public byte[] effects;

    public int getPrice() {
        return price;
    }

    public void draw(Graphics g, int x, int y) {
        DrawUtil.drawRegion(g, image, x, y, iconX, iconY, 16, 16);
    }

    /**
     * Reads every template of "/item.dat" and loads the icon sheet.
     */
    public static IndexedList loadAll() {
        IndexedList table = new IndexedList(128);
        try {
            DataInputStream dis = DrawUtil.openStream("/item.dat");
            short count = dis.readShort();
            for (int i = 0; i < count; i++) {
                Frame frame = read(dis);
                table.put(frame.id, frame);
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (image == null) {
            image = Assets.getInstance().loadImage(ICON_SHEET);
        }
        return table;
    }

    static Frame read(DataInputStream dis) throws IOException {
        Frame frame = new Frame();
        frame.id = dis.readShort();
        frame.name = dis.readUTF().toCharArray();
        frame.description = dis.readUTF().toCharArray();
        frame.type = dis.readByte();
        frame.requiredLevel = dis.readShort();
        frame.rarity = dis.readByte();
        frame.iconX = dis.readShort();
        frame.iconY = dis.readShort();
        frame.price = dis.readInt();
        frame.effects = new byte[dis.readShort()];
        dis.readFully(frame.effects);
        return frame;
    }
}
