package javax.microedition.lcdui;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A device font over an android Paint. The size the game asks for (25) counts the leading twice:
 * the lines are four fifths of it, 20 pixels, apart, as the game's text layout counts them, and the
 * text is four fifths of that, 16 pixels, the size of the game's own glyphs.
 */
public class Font {
	public static final int FACE_SYSTEM = 0;
	public static final int STYLE_PLAIN = 0;
	public static final int STYLE_BOLD = 1;

	final Paint paint;
	private final int height;

	private Font(int style, int size) {
		this.height = size * 4 / 5;
		this.paint = new Paint();
		this.paint.setTypeface(Typeface.create(Typeface.DEFAULT, (style & STYLE_BOLD) != 0 ? Typeface.BOLD : Typeface.NORMAL));
		this.paint.setTextSize(this.height * 4 / 5);
	}

	public static Font getFont(int face, int style, int size) {
		return new Font(style, size);
	}

	public int getHeight() {
		return this.height;
	}

	public int charWidth(char ch) {
		return (int) Math.ceil(this.paint.measureText(String.valueOf(ch)));
	}

	public int stringWidth(String s) {
		return (int) Math.ceil(this.paint.measureText(s));
	}

	/** The distance from the top of a line to its baseline. */
	int ascent() {
		return (int) Math.ceil(-this.paint.ascent());
	}

	int descent() {
		return (int) Math.ceil(this.paint.descent());
	}
}
