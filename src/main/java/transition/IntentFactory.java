/*
 * Builds and starts the intents that move the user between screens: MainContentActivity with a
 * deep-link URL extra, a given activity class, the offline publication reader, or an external app
 * for a URL. openUrl tries a partner app, then a Custom Tab, then a plain ACTION_VIEW intent.
 * Partner apps are read from the partner_apps.json asset on first use and kept in a static map of
 * package name to host list. Several methods finish the calling activity with a fade, and two of
 * them reset the ScreenTracker screen name first.
 */
package transition;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import app.util.UrlUtils;

import app.util2.AudioUrlUtils;

import de.tordevo.android.app.spon.activities.MainContentActivity;
import de.tordevo.android.app.spon.application.MainApplication;
import de.tordevo.android.app.spon.offline_library.ui.OfflinePublicationReaderActivity;

import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.text.Charsets;

import webui.WebViewInstance;

public final class IntentFactory {
    public static final IntentFactory instance = new IntentFactory();
    /**
     * Maps each package name to its list of host strings in file order; it is null until
     * loadPartnerApps first runs.
     */
    private static Map partnerApps;

    private IntentFactory() {
    }

    /**
     * Expects an object whose apps array holds entries with a package string and a hosts string
     * array. Once the map exists, later calls return at once, and a missing asset or malformed
     * JSON throws to the caller.
     */
    private void loadPartnerApps() throws IOException, JSONException {
        if (partnerApps != null) {
            return;
        }

        InputStream ins = MainApplication.getInstance().getAssets().open("partner_apps.json");
        Intrinsics.checkNotNullExpressionValue(ins, "open(...)");
        Charset defaultCharset = Charsets.UTF_8;
        InputStreamReader inputStreamReader = new InputStreamReader(ins, defaultCharset);
        BufferedReader reader = new BufferedReader(inputStreamReader, 8192);

        String text;
        JSONObject apps;

        // closeFinally closes the reader in both cases; on a read failure the reader is closed
        // before the original exception is rethrown.
        try {
            text = TextStreamsKt.readText(reader);
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                CloseableKt.closeFinally(reader, e);
            }
        }
        CloseableKt.closeFinally(reader, null);
        apps = new JSONObject(text);
        // A LinkedHashMap keeps the apps in file order, which is the order tryOpenPartnerApp
        // checks them in.
        partnerApps = new LinkedHashMap();
        int length = apps.getJSONArray("apps").length();

        for (int i = 0; i < length; ++i) {
            JSONObject app = apps.getJSONArray("apps").getJSONObject(i);
            List hosts = new ArrayList();
            int hostsLength = app.getJSONArray("hosts").length();
            for (int j = 0; j < hostsLength; ++j) {
                String host = app.getJSONArray("hosts").getString(j);
                Intrinsics.checkNotNullExpressionValue(host, "getString(...)");
                hosts.add(host);
            }

            Map appsByPackage = partnerApps;
            Intrinsics.checkNotNull(appsByPackage);
            String packageName = app.getString("package");
            Intrinsics.checkNotNullExpressionValue(packageName, "getString(...)");
            // A package listed twice keeps only the hosts of its last entry, because put replaces
            // the earlier list.
            appsByPackage.put(packageName, hosts);
        }
    }


    /**
     * Targets MainContentActivity by class, with flags that reuse an existing instance and clear
     * the activities above it. The deep-link extra carries the payload URL joined with its params
     * by AudioUrlUtils.appendParameters.
     */
    public static final Intent createInternalIntent(ShareTextPayload navigationUrl, Context context) {
        Intrinsics.checkNotNullParameter(navigationUrl, "navigationUrl");
        Intent mainActivity = new Intent(context, MainContentActivity.class);
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainActivity.putExtra(MainApplication.getInstance().getDeepLinkUrlExtraKey(), AudioUrlUtils.appendParameters(navigationUrl.getUrl(), navigationUrl.getParams()));
        return mainActivity;
    }


    /**
     * Builds the same intent as createInternalIntent, but names the activity through an explicit
     * ComponentName made from the context's package name and the class name.
     */
    public static final Intent createExternalIntent(ShareTextPayload navigationUrl, Context context) {

        Intrinsics.checkNotNullParameter(navigationUrl, "navigationUrl");
        Intrinsics.checkNotNullParameter(context, "context");
        Intent mainActivity = new Intent();
        ComponentName componentName = new ComponentName(context.getPackageName(),
                MainContentActivity.class.getName());
        mainActivity.setComponent(componentName);
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainActivity.putExtra(MainApplication.getInstance().getDeepLinkUrlExtraKey(), AudioUrlUtils.appendParameters(navigationUrl.getUrl(), navigationUrl.getParams()));
        return mainActivity;
    }

    /**
     * Nothing is returned and failures of the last step are only logged, so callers cannot tell
     * whether the URL was opened. Each route is tried only when the one before it did not open the
     * link.
     */
    public static final void openUrl(String url, Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        if (!instance.tryOpenPartnerApp(url, context)) {
            if (!CustomTabsHelper.instance.openCustomTab(url, context)) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Log.e("ActivityTransition", "Failed to launch fallback intent for url: " + url + " | reason: " + e);
                } catch (Exception e) {
                    Log.e("ActivityTransition", "Failed to launch activity for url: " + url + " | reason: " + e);
                }
            }
        }
    }

    /**
     * Returns true only when a partner app was launched. Any exception, whether from loading the
     * asset, parsing the JSON or starting the activity, is logged at debug level and yields false,
     * which lets openUrl fall through to the custom tab.
     */
    private boolean tryOpenPartnerApp(String url, Context context) {
        boolean linkOpenedSuccessfully = false;
        try {
            this.loadPartnerApps();
            Map appsByPackage = partnerApps;
            Intrinsics.checkNotNull(appsByPackage);
            Iterator iterator = appsByPackage.keySet().iterator();
            // only reported as opened when the whole lookup finished without an exception
            boolean opened = false;

            // stops at the first partner app that opened the link
            while (!opened && iterator.hasNext()) {
                String packageName = (String) iterator.next();
                appsByPackage = partnerApps;
                Intrinsics.checkNotNull(appsByPackage);
                Object hostsObject = appsByPackage.get(packageName);
                Intrinsics.checkNotNull(hostsObject);
                List hosts = (List) hostsObject;
                int i = 0;

                for (int size = hosts.size(); i < size; ++i) {
                    String host = (String) hosts.get(i);
                    // A host match alone is not enough. getLaunchIntentForPackage returns null
                    // when the package is not installed, and the search then goes on. If a URL
                    // matches an uninstalled app listed first and an installed one listed second,
                    // the second is launched.
                    if (UrlUtils.hostMatches(url, host)) {
                        Intent partnerApp = context.getPackageManager().getLaunchIntentForPackage(packageName);
                        if (partnerApp != null) {
                            // The package's launch intent is reused as a view intent that carries
                            // the URL, so the link goes to that app's launcher activity.
                            partnerApp.setAction(Intent.ACTION_VIEW);
                            Intrinsics.checkNotNull(url);
                            partnerApp.setData(Uri.parse(url));
                            partnerApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            partnerApp.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            partnerApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(partnerApp);
                            opened = true;
                            break;
                        }


                    }
                }
            }
            linkOpenedSuccessfully = opened;
        } catch (Exception e) {
            Log.d("ActivityTransition", "exception when trying to open partner app: " + e);
        }
        return linkOpenedSuccessfully;
    }

    /**
     * Starts the class with the bundle's extras, if there are any, and replaces the default
     * transition with a fade.
     */
    public static final void startActivityForClass(Activity callingActivity, Class clazz, Bundle bundle) {
        Intrinsics.checkNotNullParameter(callingActivity, "callingActivity");
        Intrinsics.checkNotNullParameter(clazz, "clazz");
        Intent intent = new Intent(callingActivity, clazz);

        if (bundle != null) {
            intent.putExtras(bundle);
        }

        callingActivity.startActivity(intent);
        callingActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    }

    /**
     * Bit 4 of defaultMask drops the bundle before delegating. A mask of 4 starts the class with
     * no extras, while 3 keeps the bundle because 3 & 4 is 0.
     */
    public static void startActivityForClass(Activity callingActivity, Class clazz, Bundle bundle, int defaultMask, Object marker) {
        if ((defaultMask & 4) != 0) {
            bundle = null;
        }

        startActivityForClass(callingActivity, clazz, bundle);
    }

    /**
     * The calling activity is found from the context before starting, then faded out and finished
     * afterwards; with a non-Activity context nothing is finished.
     */
    public static final void openInMainContent(String url, Context context, boolean newBackStack) {

        Intrinsics.checkNotNullParameter(context, "context");
        Activity activity = instance.findActivity(context);
        Intent intent = new Intent(context, MainContentActivity.class);
        // A new back stack clears the whole task, so MainContentActivity becomes its only screen.
        // Otherwise an existing instance is reused and anything above it is cleared.
        if (newBackStack) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        String extraKey = MainApplication.getInstance().getDeepLinkUrlExtraKey();
        intent.putExtra(extraKey, url);

        context.startActivity(intent);
        if (activity != null) {
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            activity.finish();
        }
    }

    /**
     * Bit 4 of defaultMask forces newBackStack to false, so a mask of 4 always reuses the existing
     * task.
     */
    public static void openInMainContent(String url, Context context, boolean newBackStack, int defaultMask, Object marker) {
        if ((defaultMask & 4) != 0) {
            newBackStack = false;
        }
        openInMainContent(url, context, newBackStack);
    }
    public static final void finishToMainContent(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intent intent = new Intent(activity, MainContentActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        ScreenTracker.instance.setScreenName("");
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        activity.finish();
    }

    /**
     * Works like finishToMainContent, but the new MainContentActivity also receives the target
     * WebViewInstance under the target-webview extra key.
     */
    public static final void openInWebView(Activity activity, WebViewInstance targetWebViewInstance) {

        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(targetWebViewInstance, "targetWebViewInstance");

        Intent intent = new Intent(activity, MainContentActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        String extraKey = MainApplication.getInstance().getTargetWebviewInstanceExtraKey();

        intent.putExtra(extraKey, targetWebViewInstance);

        ScreenTracker.instance.setScreenName("");
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        activity.finish();
    }

    /**
     * Returns the innermost Activity reachable through getBaseContext. It returns null when the
     * chain ends in a non-wrapper or null context, or when it hits the step limit. A
     * ContextWrapper around an Activity takes one step, setting counter to 1.
     */
    private Activity findActivity(Context context) {
        boolean contextFound = false;
        int counter = 0;
        // unwraps ContextWrappers until an Activity is found, giving up after 100 steps
        while (!contextFound) {
            if (context instanceof Activity) {
                contextFound = true;
            } else if (context instanceof ContextWrapper) {
                ++counter;
                // At the limit the loop ends on a context that is still a wrapper, so the final
                // check returns null.
                if (counter >= 100) {
                    contextFound = true;
                } else {
                    context = ((ContextWrapper) context).getBaseContext();
                }
            } else {
                contextFound = true;
            }
        }
        return !(context instanceof Activity) ? null : (Activity) context;
    }

    /**
     * Opens the offline reader at a saved place, passing the publication id, last read page id and
     * last reading Y position as extras. Unlike openInMainContent, this method fades the calling
     * activity but does not finish it, so that activity stays on the back stack.
     */
    public final void openOfflinePublication(String publicationId, String lastReadPageId, int lastReadingYPos, Context context) {

        Intrinsics.checkNotNullParameter(context, "context");
        Intent intent = new Intent(context, OfflinePublicationReaderActivity.class);
        intent.putExtra(MainApplication.getInstance().getOfflinePublicationIdExtraKey(), publicationId);
        intent.putExtra(MainApplication.getInstance().getOfflinePublicationLastReadPageHashExtraKey(), lastReadPageId);
        intent.putExtra(MainApplication.getInstance().getOfflinePublicationLastReadingYPosExtraKey(), lastReadingYPos);

        context.startActivity(intent);
        Activity activity = findActivity(context);
        if (activity != null) {
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

    }
}
