package support;

import android.app.Application;

/**
 * Common base of the app's Application class. MainApplication uses no member of its own from here.
 */
public abstract class BaseApplication extends Application {
}
