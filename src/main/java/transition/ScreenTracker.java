/*
 * Keeps a single process-wide screen name in a static field, read and written through a shared
 * instance; it is null until first set.
 */
package transition;

public final class ScreenTracker {

	public static final ScreenTracker instance;
	private static String screenName;

	static {
        instance = new ScreenTracker();
	}

	public final String getScreenName() {
		return screenName;
	}

	public final void setScreenName(String screenName) {
		ScreenTracker.screenName = screenName;
	}

	private ScreenTracker() {
	}
}
