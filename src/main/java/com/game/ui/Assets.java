package com.game.ui;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The images by numeric id, read from "/img/<id>.png" on the first request and kept while
 * references to them are held: every load counts one reference up, every release one down, and
 * an image is dropped at 0.
 */
public class Assets {
	private static Assets instance;
	/** Short id -> Image. */
	private Hashtable images;
	/** Short id -> Integer reference count. */
	private Hashtable counts;

	private Assets() {
		this.images = new Hashtable();
		this.counts = new Hashtable();
	}

	public static Assets getInstance() {
		if (instance == null) {
			instance = new Assets();
		}
		return instance;
	}

	/**
	 * Loads the images listed in "/img/preload.txt" (ids separated by white space) and keeps one
	 * reference to each, so they stay for the whole game. Ids already kept are not counted again,
	 * so a second call holds nothing more.
	 */
	public void loadImages() {
		String list = DrawUtil.readText("/img/preload.txt");
		if (list == null) {
			return;
		}
		int i = 0;
		int len = list.length();
		while (i < len) {
			while (i < len && list.charAt(i) <= ' ') {
				i++;
			}
			int start = i;
			while (i < len && list.charAt(i) > ' ') {
				i++;
			}
			if (i > start) {
				short id = Short.parseShort(list.substring(start, i));
				if (!this.images.containsKey(new Short(id))) {
					this.loadImage(id);
				}
			}
		}
	}

	/** The image with this id, loaded on the first request; counts a reference. */
	public Image loadImage(short id) {
		Short key = new Short(id);
		Image image = (Image) this.images.get(key);
		if (image == null) {
			try {
				image = Image.createImage("/img/" + id + ".png");
			} catch (IOException ex) {
				ex.printStackTrace();
				return null;
			}
			this.images.put(key, image);
			this.counts.put(key, new Integer(1));
		} else {
			this.counts.put(key, new Integer(((Integer) this.counts.get(key)).intValue() + 1));
		}
		return image;
	}

	/** Counts a reference down; an image no longer loaded is ignored. */
	public void release(short id) {
		Short key = new Short(id);
		Integer count = (Integer) this.counts.get(key);
		if (count == null) {
			return;
		}
		if (count.intValue() <= 1) {
			this.counts.remove(key);
			this.images.remove(key);
		} else {
			this.counts.put(key, new Integer(count.intValue() - 1));
		}
	}

	/** Counts a reference down by the image itself; null and unknown images are ignored. */
	public void release(Image img) {
		if (img == null) {
			return;
		}
		Enumeration keys = this.images.keys();
		while (keys.hasMoreElements()) {
			Short key = (Short) keys.nextElement();
			if (this.images.get(key) == img) {
				this.release(key.shortValue());
				return;
			}
		}
	}

	public void release(Image[] imgs) {
		if (imgs == null) {
			return;
		}
		for (int i = 0; i < imgs.length; i++) {
			this.release(imgs[i]);
		}
	}

	/** The raw bytes of the resource with this id. */
	public byte[] loadBytes(int id) throws Exception {
		return DrawUtil.readBytes("/img/" + id + ".png");
	}
}
