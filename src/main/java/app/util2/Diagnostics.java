package app.util2;

import android.webkit.CookieManager;

public final class Diagnostics {

    public static final Diagnostics INSTANCE = new Diagnostics();

    private Diagnostics() {  }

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
