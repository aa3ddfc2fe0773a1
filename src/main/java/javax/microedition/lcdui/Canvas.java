package javax.microedition.lcdui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.game.ui.Screen;

import java.util.Vector;

/**
 * A MIDP canvas as an android View. The game paints on its own thread: repaint asks for a frame,
 * serviceRepaints first hands over the input that came since, then paints the frame into an
 * off-screen image at the game's logical size (Screen.width x Screen.height) and passes a copy
 * to the view. onDraw only scales the last finished frame to the view, and key and touch events
 * are only queued, so the UI thread never waits for the game (whose thread keeps the canvas's
 * lock for as long as it runs). Touches come in logical pixels.
 */
public abstract class Canvas extends View {
	private static final int KEY_PRESSED = 0;
	private static final int KEY_RELEASED = 1;
	private static final int POINTER_PRESSED = 2;
	private static final int POINTER_RELEASED = 3;
	private static final int POINTER_DRAGGED = 4;

	private final Object frameLock = new Object();
	private final Vector events = new Vector();
	private final Paint blit = new Paint();
	private final Rect src = new Rect();
	private final Rect dst = new Rect();
	private Image frame;
	private Graphics frameGraphics;
	private Bitmap shown;
	private boolean repaintPending;

	public Canvas(Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	protected abstract void paint(Graphics g);

	public void keyPressed(int keyCode) {
	}

	public void keyReleased(int keyCode) {
	}

	public void pointerPressed(int x, int y) {
	}

	public void pointerReleased(int x, int y) {
	}

	public void pointerDragged(int x, int y) {
	}

	/** Full screen: the system bars are hidden while the canvas is shown. */
	public void setFullScreenMode(boolean mode) {
		setSystemUiVisibility(mode ? View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0);
	}

	public void repaint() {
		this.repaintPending = true;
	}

	/** Delivers the queued input, then paints the asked-for frame on the calling thread. */
	public void serviceRepaints() {
		deliverEvents();
		if (!this.repaintPending) {
			return;
		}
		this.repaintPending = false;
		int w = Screen.width;
		int h = Screen.height;
		if (this.frame == null || this.frame.getWidth() != w || this.frame.getHeight() != h) {
			this.frame = Image.createImage(w, h);
			this.frameGraphics = this.frame.getGraphics();
		}
		this.frameGraphics.reset();
		paint(this.frameGraphics);
		synchronized (this.frameLock) {
			if (this.shown == null || this.shown.getWidth() != w || this.shown.getHeight() != h) {
				this.shown = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			}
			new android.graphics.Canvas(this.shown).drawBitmap(this.frame.bitmap, 0, 0, null);
		}
		postInvalidate();
	}

	private void deliverEvents() {
		while (!this.events.isEmpty()) {
			int[] ev = (int[]) this.events.elementAt(0);
			this.events.removeElementAt(0);
			switch (ev[0]) {
			case KEY_PRESSED:
				keyPressed(ev[1]);
				break;
			case KEY_RELEASED:
				keyReleased(ev[1]);
				break;
			case POINTER_PRESSED:
				pointerPressed(ev[1], ev[2]);
				break;
			case POINTER_RELEASED:
				pointerReleased(ev[1], ev[2]);
				break;
			default:
				pointerDragged(ev[1], ev[2]);
				break;
			}
		}
	}

	/** The last finished frame, scaled to the view with its aspect kept. */
	@Override
	protected void onDraw(android.graphics.Canvas c) {
		synchronized (this.frameLock) {
			if (this.shown == null) {
				return;
			}
			layoutFrame(this.shown.getWidth(), this.shown.getHeight());
			this.src.set(0, 0, this.shown.getWidth(), this.shown.getHeight());
			c.drawColor(0xFF000000);
			c.drawBitmap(this.shown, this.src, this.dst, this.blit);
		}
	}

	/** Sets dst to where a w x h frame stands in the view. */
	private void layoutFrame(int w, int h) {
		int vw = getWidth();
		int vh = getHeight();
		int sw = vw;
		int sh = vw * h / w;
		if (sh > vh) {
			sh = vh;
			sw = vh * w / h;
		}
		int left = (vw - sw) / 2;
		int top = (vh - sh) / 2;
		this.dst.set(left, top, left + sw, top + sh);
	}

	/** MIDP key code of an android key, 0 for keys the game has none for. */
	static int keyCode(int androidKey) {
		switch (androidKey) {
		case KeyEvent.KEYCODE_DPAD_UP:
			return -1;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return -2;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return -3;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return -4;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			return -5;
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SOFT_LEFT:
			return -6;
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_SOFT_RIGHT:
			return -7;
		case KeyEvent.KEYCODE_STAR:
			return 42;
		case KeyEvent.KEYCODE_POUND:
			return 35;
		default:
			if (androidKey >= KeyEvent.KEYCODE_0 && androidKey <= KeyEvent.KEYCODE_9) {
				return 48 + androidKey - KeyEvent.KEYCODE_0;
			}
			return 0;
		}
	}

	@Override
	public boolean onKeyDown(int androidKey, KeyEvent event) {
		int key = keyCode(androidKey);
		if (key == 0) {
			return super.onKeyDown(androidKey, event);
		}
		if (event.getRepeatCount() == 0) {
			this.events.addElement(new int[] { KEY_PRESSED, key, 0 });
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int androidKey, KeyEvent event) {
		int key = keyCode(androidKey);
		if (key == 0) {
			return super.onKeyUp(androidKey, event);
		}
		this.events.addElement(new int[] { KEY_RELEASED, key, 0 });
		return true;
	}

	/** The first finger, in logical pixels. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int type;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			type = POINTER_PRESSED;
			break;
		case MotionEvent.ACTION_MOVE:
			type = POINTER_DRAGGED;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			type = POINTER_RELEASED;
			break;
		default:
			return true;
		}
		int w = Screen.width;
		int h = Screen.height;
		layoutFrame(w, h);
		int x = (int) ((event.getX(0) - this.dst.left) * w / this.dst.width());
		int y = (int) ((event.getY(0) - this.dst.top) * h / this.dst.height());
		this.events.addElement(new int[] { type, x, y });
		return true;
	}
}
