package app.util2;

import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;

public final class Diagnostics {

    public static final Diagnostics INSTANCE = new Diagnostics();

    private Diagnostics() {  }

    /** Debug hook of the audio player: logs where playback was started from. */
    public static void trace(){
        Log.d("Diagnostics", "trace", new Throwable());
    }

    /** Debug hook before a connection is opened: network access must not run on the main thread. */
    public static void checkNetworkAccess(){
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.w("Diagnostics", "network access on the main thread", new Throwable());
        }
    }

    public static void flushCookies(){
        CookieManager.getInstance().flush();
    }

    public static void clearCookies(){
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    public static void clearCookieHandler(){
        if(java.net.CookieHandler.getDefault()!=null ) {
            java.net.CookieHandler.setDefault(null);
        }
    }
}
