package com.game.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing of image regions, pixels and text boxes, and reading of the resources by "/name" paths.
 */
public final class DrawUtil {
	private DrawUtil() {
	}

	/**
	 * Draws the w by h part of img that starts at (srcX, srcY) with its top-left corner at (dstX,
	 * dstY). The part is cut by the clip, so any source rectangle and a width of 0 are safe.
	 */
	public static void drawRegion(Graphics g, Image img, int dstX, int dstY, int srcX, int srcY, int w, int h) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(dstX, dstY, w, h);
		g.drawImage(img, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/** MIDP drawRegion: the region under one of the eight Sprite transforms, placed by anchor. */
	public static void drawRegion(Graphics g, Image img, int srcX, int srcY, int w, int h, int transform, int dstX,
			int dstY, int anchor) {
		g.drawRegion(img, srcX, srcY, w, h, transform, dstX, dstY, anchor);
	}

	public static void drawRgb(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int w, int h,
			boolean processAlpha) {
		g.drawRGB(rgb, offset, scanlength, x, y, w, h, processAlpha);
	}

	/** Fills the whole screen with one colour. */
	public static void fillBackground(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, Screen.width, Screen.height);
	}

	/**
	 * Draws text with the bitmap font, wrapped to maxWidth from x and centred vertically on the
	 * screen, in the current colour.
	 */
	public static void drawTextBox(Graphics g, char[] text, int x, int maxWidth) {
		BitmapFont font = BitmapFont.getInstance();
		int y = (Screen.height - font.measureWrappedHeight(text, maxWidth)) >> 1;
		font.drawWrapped(g, text, x, y, maxWidth);
	}

	/** The number of decimal digits of v; 1 for 0. */
	public static int digitCount(int v) {
		int count = 1;
		while (v >= 10 || v <= -10) {
			v /= 10;
			count++;
		}
		return count;
	}

	/** A copy of src with every pixel that is not fully transparent set to rgb, alpha kept. */
	public static Image tint(Image src, int rgb) {
		int w = src.getWidth();
		int h = src.getHeight();
		int[] pixels = new int[w * h];
		src.getRGB(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			int alpha = pixels[i] & 0xFF000000;
			if (alpha != 0) {
				pixels[i] = alpha | (rgb & 0xFFFFFF);
			}
		}
		return Image.createRGBImage(pixels, w, h, true);
	}

	/** Opens a resource by its "/name" path, read whole; null when there is none. */
	public static DataInputStream openStream(String path) {
		InputStream in = DrawUtil.class.getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		try {
			return new DataInputStream(new ByteArrayInputStream(readBytes(in)));
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/** Reads a stream to its end and closes it. */
	public static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		try {
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	/** The whole resource as bytes. */
	public static byte[] readBytes(String path) throws IOException {
		InputStream in = DrawUtil.class.getResourceAsStream(path);
		if (in == null) {
			throw new IOException(path + " not found");
		}
		return readBytes(in);
	}

	/** The whole resource as UTF-8 text; null when it cannot be read. */
	public static String readText(String path) {
		try {
			return new String(readBytes(path), "UTF-8");
		} catch (IOException ex) {
			return null;
		}
	}
}
