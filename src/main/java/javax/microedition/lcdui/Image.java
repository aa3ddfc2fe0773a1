/*
 * Wraps one ARGB_8888 Bitmap made from a size, a class-path resource, encoded bytes or int pixels.
 * Only the sized one is mutable, and getGraphics gives it a new Graphics drawing into that same
 * bitmap.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/** An image over an android Bitmap; createImage(int,int) makes the only mutable ones. */
public class Image {
	final Bitmap bitmap;
	private final boolean mutable;

	Image(Bitmap bitmap, boolean mutable) {
		this.bitmap = bitmap;
		this.mutable = mutable;
	}

	private static BitmapFactory.Options options() {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Keeps decoded images at their file size whatever the screen density.
		opts.inScaled = false;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return opts;
	}

	/** A mutable image, white as MIDP has it. */
	public static Image createImage(int width, int height) {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xFFFFFFFF);
		return new Image(bmp, true);
	}

	/** Decodes a PNG from the class path, e.g. "/img/3.png". */
	public static Image createImage(String name) throws IOException {
		InputStream in = Image.class.getResourceAsStream(name);
		if (in == null) {
			// Both a missing resource and undecodable data become IOException; the stream is
			// closed either way.
			throw new IOException(name + " not found");
		}
		try {
			Bitmap bmp = BitmapFactory.decodeStream(in, null, options());
			if (bmp == null) {
				throw new IOException(name + " is no image");
			}
			return new Image(bmp, false);
		} finally {
			in.close();
		}
	}

	public static Image createImage(byte[] data, int offset, int length) {
		Bitmap bmp = BitmapFactory.decodeByteArray(data, offset, length, options());
		if (bmp == null) {
			throw new IllegalArgumentException("no image data");
		}
		return new Image(bmp, false);
	}

	public static Image createRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
		int[] pixels = rgb;
		// With alpha kept the caller's array is used as given; otherwise a copy has every pixel
		// forced opaque.
		if (!processAlpha) {
			pixels = new int[width * height];
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = rgb[i] | 0xFF000000;
			}
		}
		return new Image(Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888), false);
	}

	public void getRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height) {
		// Argument order matches Bitmap.getPixels, so this passes straight through.
		this.bitmap.getPixels(rgb, offset, scanlength, x, y, width, height);
	}

	public Graphics getGraphics() {
		if (!this.mutable) {
			throw new IllegalStateException("immutable image");
		}
		// Each call starts a Graphics in default state: black, no translation, full clip.
		return new Graphics(this.bitmap);
	}

	public int getWidth() {
		return this.bitmap.getWidth();
	}

	public int getHeight() {
		return this.bitmap.getHeight();
	}
}
