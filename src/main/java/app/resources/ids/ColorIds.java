/*
 * Three color resource ids kept as constants, each set once in the static initializer.
 */
package app.resources.ids;

public final class ColorIds {
	public static final int colorId1;
	public static final int colorId2;
	public static final int colorId3;

	static {
		colorId1 = 2132083476;
		colorId2 = 2132083477;
		colorId3 = 2132083846;
	}
}
