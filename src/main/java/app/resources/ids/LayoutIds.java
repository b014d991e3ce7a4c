package app.resources.ids;

public final class LayoutIds {
	public static final int layoutId;

	static {
		// Assigned in a static block, so this is not a compile-time constant that gets inlined.
		layoutId = 2130969905;
	}
}
