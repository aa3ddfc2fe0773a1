/*
 * Draws into one Bitmap through an android Canvas, keeping the MIDP translation, colour, font and
 * clip as fields and adding the translation to each coordinate itself. The clip is held in bitmap
 * coordinates and pushed to the Canvas by applyClip, and drawRegion nests one more clip inside it
 * and restores it afterwards. Outlines and lines are built from fillRect, which covers exactly w
 * by h pixels, while images and text are placed by the anchor helpers before the translation is
 * added.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * MIDP drawing over an android Canvas on a Bitmap, in whole pixels: no anti-aliasing, drawRect
 * and drawLine cover their end pixels, setClip replaces the clip. Translation and clip are kept
 * here and applied to each call.
 */
public class Graphics {
	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int BOTTOM = 32;
	public static final int BASELINE = 64;

	/**
	 * Shared by every Graphics and made once, at size 25, for the first text drawn with no font
	 * set.
	 */
	private static Font defaultFont;

	private final android.graphics.Canvas canvas;
	private final int width;
	private final int height;
	private final Paint fill = new Paint();
	private final Paint bitmapPaint = new Paint();
	private final Matrix matrix = new Matrix();
	private final float[] values = new float[9];
	private int color;
	private Font font;
	/**
	 * tx,ty are the summed translate calls; clipX,clipY are absolute bitmap coordinates,
	 * clipW,clipH sizes.
	 */
	private int tx;
	private int ty;
	private int clipX;
	private int clipY;
	private int clipW;
	private int clipH;

	Graphics(Bitmap bitmap) {
		this.canvas = new android.graphics.Canvas(bitmap);
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
		this.fill.setAntiAlias(false);
		this.fill.setStyle(Paint.Style.FILL);
		this.bitmapPaint.setFilterBitmap(false);
		reset();
	}

	/** Back to the state a paint starts with: black, default font, no translation, no clip. */
	void reset() {
		// Translation is zeroed before setClip, which adds it, so the clip covers the whole
		// bitmap.
		this.tx = 0;
		this.ty = 0;
		setColor(0);
		this.font = null;
		setClip(0, 0, this.width, this.height);
	}

	public void setColor(int rgb) {
		// 0x12345678 stores 0x345678 and paints 0xFF345678.
		this.color = rgb & 0xFFFFFF;
		this.fill.setColor(0xFF000000 | this.color);
	}

	public int getColor() {
		return this.color;
	}

	public void setFont(Font f) {
		this.font = f;
	}

	public void translate(int dx, int dy) {
		this.tx += dx;
		this.ty += dy;
	}

	public void setClip(int x, int y, int w, int h) {
		// Stored with the translation added, so a later translate does not move the clip; getClipX
		// and getClipY take it off again.
		this.clipX = x + this.tx;
		this.clipY = y + this.ty;
		this.clipW = w;
		this.clipH = h;
		applyClip();
	}

	public void clipRect(int x, int y, int w, int h) {
		// Intersects in bitmap coordinates: clip 0,0,100,100 with clipRect(80,80,50,50) gives
		// 80,80,20,20, and disjoint rectangles give a zero size.
		int x1 = Math.max(this.clipX, x + this.tx);
		int y1 = Math.max(this.clipY, y + this.ty);
		int x2 = Math.min(this.clipX + this.clipW, x + this.tx + w);
		int y2 = Math.min(this.clipY + this.clipH, y + this.ty + h);
		this.clipX = x1;
		this.clipY = y1;
		this.clipW = Math.max(0, x2 - x1);
		this.clipH = Math.max(0, y2 - y1);
		applyClip();
	}

	private void applyClip() {
		// Android's clipRect only narrows, so every saved state is dropped back to the base first;
		// otherwise clips would pile up.
		this.canvas.restoreToCount(1);
		this.canvas.save();
		this.canvas.clipRect(this.clipX, this.clipY, this.clipX + Math.max(0, this.clipW), this.clipY + Math.max(0, this.clipH));
	}

	public int getClipX() {
		return this.clipX - this.tx;
	}

	public int getClipY() {
		return this.clipY - this.ty;
	}

	public int getClipWidth() {
		return this.clipW;
	}

	public int getClipHeight() {
		return this.clipH;
	}

	public void fillRect(int x, int y, int w, int h) {
		if (w <= 0 || h <= 0) {
			return;
		}
		x += this.tx;
		y += this.ty;
		// Right and bottom edges are exclusive, so fillRect(2,3,4,1) fills x 2 to 5 on row 3.
		this.canvas.drawRect(x, y, x + w, y + h, this.fill);
	}

	public void drawRect(int x, int y, int w, int h) {
		if (w < 0 || h < 0) {
			return;
		}
		// Sides are one pixel thick and w+1 or h+1 long: drawRect(0,0,3,2) outlines a 4 by 3
		// block.
		fillRect(x, y, w + 1, 1);
		fillRect(x, y + h, w + 1, 1);
		fillRect(x, y, 1, h + 1);
		fillRect(x + w, y, 1, h + 1);
	}

	/** Bresenham, both end points included. */
	public void drawLine(int x1, int y1, int x2, int y2) {
		if (x1 == x2 || y1 == y2) {
			fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1) + 1, Math.abs(y2 - y1) + 1);
			return;
		}
		int dx = Math.abs(x2 - x1);
		int dy = -Math.abs(y2 - y1);
		int sx = x1 < x2 ? 1 : -1;
		int sy = y1 < y2 ? 1 : -1;
		// From 0,0 to 3,1: dx 3, dy -1, err 2; the loop plots 0,0, 1,0, 2,1, 3,1, stepping y when
		// e2 falls to dx or below.
		int err = dx + dy;
		while (true) {
			fillRect(x1, y1, 1, 1);
			if (x1 == x2 && y1 == y2) {
				break;
			}
			int e2 = 2 * err;
			if (e2 >= dy) {
				err += dy;
				x1 += sx;
			}
			if (e2 <= dx) {
				err += dx;
				y1 += sy;
			}
		}
	}

	/** MIDP angles run counter-clockwise from three o'clock, android's clockwise. */
	public void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
		x += this.tx;
		y += this.ty;
		// Start 0, arc 90 becomes 0, -90: the pie slice from three o'clock up to twelve.
		this.canvas.drawArc(new RectF(x, y, x + w, y + h), -startAngle, -arcAngle, true, this.fill);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		Path path = new Path();
		path.moveTo(x1 + this.tx, y1 + this.ty);
		path.lineTo(x2 + this.tx, y2 + this.ty);
		path.lineTo(x3 + this.tx, y3 + this.ty);
		path.close();
		this.canvas.drawPath(path, this.fill);
	}

	/**
	 * HCENTER wins over RIGHT; width 5 with HCENTER gives x-2 by integer division, and no
	 * horizontal flag keeps x as the left edge.
	 */
	private static int anchorX(int x, int w, int anchor) {
		if ((anchor & HCENTER) != 0) {
			return x - w / 2;
		}
		if ((anchor & RIGHT) != 0) {
			return x - w;
		}
		return x;
	}

	private static int anchorY(int y, int h, int anchor) {
		if ((anchor & VCENTER) != 0) {
			return y - h / 2;
		}
		if ((anchor & BOTTOM) != 0) {
			return y - h;
		}
		return y;
	}

	public void drawImage(Image img, int x, int y, int anchor) {
		x = anchorX(x, img.getWidth(), anchor) + this.tx;
		y = anchorY(y, img.getHeight(), anchor) + this.ty;
		this.canvas.drawBitmap(img.bitmap, x, y, this.bitmapPaint);
	}

	/**
	 * Draws the region sx,sy,w,h of src under a MIDP transform (0 none, 1 mirror rot180, 2 mirror,
	 * 3 rot180, 4 mirror rot270, 5 rot90, 6 rot270, 7 mirror rot90), the anchor applying to the
	 * transformed region.
	 */
	public void drawRegion(Image src, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
		// source offsets u,v inside the region go to X = a*u + b*v + c, Y = d*u + e*v + f
		int a = 1, b = 0, c = 0, d = 0, e = 1, f = 0;
		switch (transform) {
		case 1:
			e = -1; f = h;
			break;
		case 2:
			a = -1; c = w;
			break;
		case 3:
			a = -1; c = w; e = -1; f = h;
			break;
		case 4:
			a = 0; b = 1; d = 1; e = 0;
			break;
		case 5:
			a = 0; b = -1; c = h; d = 1; e = 0;
			break;
		case 6:
			a = 0; b = 1; d = -1; e = 0; f = w;
			break;
		case 7:
			a = 0; b = -1; c = h; d = -1; e = 0; f = w;
			break;
		default:
			break;
		}
		// Transforms 4 to 7 turn by a quarter, so the drawn box swaps width and height.
		int dw = (transform & 4) != 0 ? h : w;
		int dh = (transform & 4) != 0 ? w : h;
		int dx = anchorX(x, dw, anchor) + this.tx;
		int dy = anchorY(y, dh, anchor) + this.ty;
		this.values[Matrix.MSCALE_X] = a;
		this.values[Matrix.MSKEW_X] = b;
		// The translation folds in the region origin and the anchored spot; for transform 5 on a
		// 10 by 4 region, source corner 0,0 lands at dx+4, dy, the top right of the 4 by 10 box.
		this.values[Matrix.MTRANS_X] = c - a * sx - b * sy + dx;
		this.values[Matrix.MSKEW_Y] = d;
		this.values[Matrix.MSCALE_Y] = e;
		this.values[Matrix.MTRANS_Y] = f - d * sx - e * sy + dy;
		this.values[Matrix.MPERSP_0] = 0;
		this.values[Matrix.MPERSP_1] = 0;
		this.values[Matrix.MPERSP_2] = 1;
		this.matrix.setValues(this.values);
		this.canvas.save();
		// Clipping to the drawn box keeps the rest of src off the canvas; restore returns to the
		// clip applyClip set.
		this.canvas.clipRect(dx, dy, dx + dw, dy + dh);
		this.canvas.drawBitmap(src.bitmap, this.matrix, this.bitmapPaint);
		this.canvas.restore();
	}

	public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int w, int h, boolean processAlpha) {
		if (w <= 0 || h <= 0) {
			return;
		}
		// Packs the block, read with stride scanlength, into a fresh array: offset 0, scanlength
		// 10, row 2, col 3 reads rgb[23].
		int[] pixels = new int[w * h];
		for (int row = 0; row < h; row++) {
			for (int col = 0; col < w; col++) {
				int p = rgb[offset + row * scanlength + col];
				pixels[row * w + col] = processAlpha ? p : p | 0xFF000000;
			}
		}
		Bitmap bmp = Bitmap.createBitmap(pixels, 0, w, w, h, Bitmap.Config.ARGB_8888);
		this.canvas.drawBitmap(bmp, x + this.tx, y + this.ty, this.bitmapPaint);
		bmp.recycle();
	}

	private Font currentFont() {
		if (this.font == null) {
			if (defaultFont == null) {
				defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 25);
			}
			this.font = defaultFont;
		}
		return this.font;
	}

	public void drawString(String s, int x, int y, int anchor) {
		Font f = currentFont();
		if (anchor == 0) {
			anchor = TOP | LEFT;
		}
		x = anchorX(x, f.stringWidth(s), anchor);
		if ((anchor & TOP) != 0) {
			// drawText puts y on the baseline, so TOP moves it down by the ascent and BOTTOM up by
			// the descent.
			y += f.ascent();
		} else if ((anchor & BOTTOM) != 0) {
			y -= f.descent();
		}
		// Set on every call, since one Font's paint can serve several Graphics with different
		// colours.
		f.paint.setColor(0xFF000000 | this.color);
		this.canvas.drawText(s, x + this.tx, y + this.ty, f.paint);
	}

	public void drawChar(char ch, int x, int y, int anchor) {
		drawString(String.valueOf(ch), x, y, anchor);
	}

	public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
		drawString(new String(data, offset, length), x, y, anchor);
	}
}
