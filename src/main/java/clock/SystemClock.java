/*
 * Supplies the current wall-clock time in milliseconds through one lazily created, shared
 * TimeSource instance.
 */
package clock;

public class SystemClock implements TimeSource {


	private static SystemClock instance;
	
	public static SystemClock getInstance() {
		if(instance==null) {
			instance = new SystemClock();
		}
		return instance;
	}
	
	@Override
	public long now() {
		return System.currentTimeMillis();
	}

	private SystemClock(){}

}
