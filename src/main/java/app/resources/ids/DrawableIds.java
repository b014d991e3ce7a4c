/*
 * One drawable resource id, set once in the static initializer.
 */
package app.resources.ids;

public final class DrawableIds {
	public static final int drawableId;

	static {
		drawableId = 2131165401;
	}
}
