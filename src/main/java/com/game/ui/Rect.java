/*
 * Holds an axis-aligned rectangle with inclusive edges, kept so that left <= right and top <=
 * bottom. A left of Integer.MIN_VALUE marks it empty; an empty rectangle intersects nothing and
 * ignores offsets.
 */
package com.game.ui;

public final class Rect {
	public int left;
	public int top;
	public int right;
	public int bottom;

	public Rect() {
		this.setEmpty();
	}

	public Rect(int left, int top, int right, int bottom) {
		this.set(left, top, right, bottom);
	}

	public final void setEmpty() {
		// All four edges get the same value, so width and height of an empty rectangle are 0.
		this.bottom = this.top = this.right = this.left = Integer.MIN_VALUE;
	}

	public final void offset(int dx, int dy) {
		if (this.left != Integer.MIN_VALUE) {
			this.left += dx;
			this.right += dx;
			this.top += dy;
			this.bottom += dy;
		}

	}

	public final void set(int left, int top, int right, int bottom) {
		// Swapping lets corners come in either order: set(10, 0, 0, 5) stores left 0 and right 10.
		if (left < right) {
			this.left = left;
			this.right = right;
		} else {
			this.left = right;
			this.right = left;
		}

		if (top < bottom) {
			this.top = top;
			this.bottom = bottom;
		} else {
			this.top = bottom;
			this.bottom = top;
		}

	}

	/**
	 * Edges are inclusive, so rectangles that only touch still intersect. For example, (0,0,10,10)
	 * and (10,5,20,15) intersect with width 0 and height 5.
	 */
	public final boolean intersects(Rect other) {
		return this.isEmpty() || other.isEmpty() ? false
				: this.left <= other.right && other.left <= this.right && this.top <= other.bottom
						&& other.top <= this.bottom;
	}

	public final int intersectionWidth(Rect other) {
		return !this.intersects(other) ? 0
				: Math.min(this.right, other.right) - Math.max(this.left, other.left);
	}

	public final boolean isEmpty() {
		return this.left == Integer.MIN_VALUE;
	}

	public final boolean contains(int x, int y) {
		// Points on the border count as inside, so (0,0,10,10) contains (10,10).
		return this.left <= x && x <= this.right && this.top <= y && y <= this.bottom;
	}

	public final int width() {
		return this.right - this.left;
	}

	public final int intersectionHeight(Rect other) {
		return !this.intersects(other) ? 0
				: Math.min(this.bottom, other.bottom) - Math.max(this.top, other.top);
	}

	public final int height() {
		return this.bottom - this.top;
	}

	public final int getBottom() {
		return this.bottom;
	}
}
