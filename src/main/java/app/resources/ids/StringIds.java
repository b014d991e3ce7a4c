package app.resources.ids;

public final class StringIds {
	public static final int stringId;

	static {
		// Assigned in a static block, so this is not a compile-time constant that gets inlined.
		stringId = 2131365452;
	}
}
