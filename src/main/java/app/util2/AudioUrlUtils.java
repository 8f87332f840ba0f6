/*
 * Edits the query string of a URL and always keeps any #fragment at the end. appendParameters adds
 * ready-made name=value strings. removeParameter deletes a key's entries. normalize chains the
 * two, removing the key and then appending the tracking parameter. removeParameter is an instance
 * method reached through INSTANCE, while the other two are static. A null URL comes back as an
 * empty string, and failures inside removeParameter are logged and return the input URL.
 */
package app.util2;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class AudioUrlUtils {

    public static final AudioUrlUtils INSTANCE = new AudioUrlUtils();

    private AudioUrlUtils() { }

    public static String appendParameters(final String url, final String[] parameters) {
        // If there is nothing to add to, or nothing to add, the URL is returned unchanged, with
        // null turned into "". For example, ("", ["a=1"]) gives "", not "?a=1".
        if(StringUtils.isNullOrEmpty(url) || parameters==null || parameters.length==0)
            return url!=null ? url: "";

        // Split fragment, if present
        int hashIndex = url.indexOf("#");
        boolean hasFragment = hashIndex >= 0;
        // Only the part before '#' is searched for '?', so a '?' inside the fragment does not make
        // the next separator '&'.
        boolean alreadyHasParams = (hasFragment ? url.substring(0, hashIndex) : url).contains("?");
        String urlPart = url;
        String fragmentPart = "";

        if (hasFragment) {
            urlPart = url.substring(0, hashIndex);//url without fragment
            fragmentPart = url.substring(hashIndex);//#fragment
        }

        String prefix = alreadyHasParams ? "&" : "?";
        for (int i = 0, size = parameters.length; i < size; i++) {
            String param = parameters[i];
            // Parameters are joined verbatim, with no encoding. For example, "p?x=1#top" with
            // ["k=v","m=n"] becomes "p?x=1&k=v&m=n#top", and "p#top" becomes "p?k=v&m=n#top".
            urlPart += (i == 0 ? prefix : "&") + param;
        }

        return urlPart + fragmentPart;
    }

    /**
     * Gives url the tracking parameter ("name=value") instead of any value of that name it has.
     */
    public static String normalize(final String url, final String trackingParameter) {
        if (StringUtils.isNullOrEmpty(trackingParameter)) return url != null ? url : "";
        // The key is the text before the first '='. For "src=app" the key is "src"; a parameter
        // with no '=' is used whole as the key.
        final String parameterKey = trackingParameter.split("=")[0];
        // A null or empty url stays "" because appendParameters adds nothing to an empty URL.
        return appendParameters(INSTANCE.removeParameter(url, parameterKey), new String[]{trackingParameter});
    }

    private boolean hasParameterKey(final String parameter, final String parameterKey) {
        // Compares only the text before the first '=' with the key, so "k=v" and a bare "k" both
        // match "k", while "kx=v" does not.
        return ((String) kotlin.text.StringsKt.split(parameter, new String[]{"="}, false, 0).get(0)).equals(parameterKey);
    }

    public String removeParameter(final String url, final String parameterKey) {
        // Throws for a null key before the try block, so the catch below does not swallow it.
        Intrinsics.checkNotNullParameter(parameterKey, "parameterKey");
        if (url == null) return "";
        try {
            if(StringUtils.isNullOrEmpty(url) || StringUtils.isNullOrEmpty(parameterKey)) return url;

            String newUrl = url;
            String fragment = "";
// handle right side
            if(url.contains("#")) {
                // The fragment is cut off first and added back unchanged at the end, so parameters
                // are never searched inside it.
                int anchor_marker_index = url.indexOf("#");
                newUrl = url.substring(0, anchor_marker_index);
                fragment = url.substring(anchor_marker_index);
            }
//handle middle
            if(newUrl.contains("?")) {
                // Kotlin's split keeps empty pieces, so a URL that ends in "?" still yields
                // parts[1] as "", which then falls through to the unchanged branch. Only parts[0]
                // and parts[1] are read.
                ArrayList<String> parts = new ArrayList<>(kotlin.text.StringsKt.split(newUrl, new String[]{"?"}, false, 0));
                String urlPart = parts.get(0);
                String parameterPart = parts.get(1);
                String parameterPartNew = "";

// if param is not first item
                if(parameterPart.contains("&" + parameterKey + "=")) {
                    // Taken when the key follows an '&'. The first item is copied as it is, and
                    // later items are dropped if they carry the key or are empty (from "&&" or a
                    // trailing '&'). For example, "p?a=1&k=2&b=3" with key k gives "p?a=1&b=3".
                    List<String> queryParams = kotlin.text.StringsKt.split(parameterPart, new String[]{"&"}, false, 0);
                    parameterPartNew += "?" + queryParams.get(0);
                    for (int i = 0, size = queryParams.size(); i < size; i++) {
                        if(i>0) {
                            final String query_param = queryParams.get(i);
                            if (!hasParameterKey(query_param, parameterKey))
                                if (!StringUtils.isNullOrEmpty((query_param))) {
                                    parameterPartNew += '&';
                                    parameterPartNew += query_param;
                                }
                            }
                    }
                }
                else if(hasParameterKey(parameterPart, parameterKey)){
                    // Taken when the first item carries the key. The items after it are joined
                    // again behind a new '?', so "?k=2&a=1&b=3" becomes "?a=1&b=3". With no '&',
                    // nothing is kept: "p?k=2#f" becomes "p#f".
                    if(parameterPart.contains("&")){
                        List<String> queryParams = kotlin.text.StringsKt.split(parameterPart, new String[]{"&"}, false, 0);
                        for (int i = 0, size = queryParams.size(); i < size; i++) {
                                if(i==1) parameterPartNew += "?";
                                else if (i > 1) parameterPartNew += "&";
                                if(i>0) parameterPartNew += queryParams.get(i);
                        }

                    }
                }
                else {
                    // Key absent: the query is rebuilt unchanged.
                    parameterPartNew += "?" + parameterPart;
                }
                return urlPart + parameterPartNew + fragment;
            }
            else {
                // With no query there is nothing to remove, so the original URL, fragment
                // included, is returned.
                return url;
            }
        } catch (Exception e) {
            // Any runtime failure in the parsing above is logged with the key and the URL, and the
            // input URL is returned.
            Log.e(
                "GeneralUrlUtils",
                "Exception encountered when trying to remove parameter from url: "
                + parameterKey
                + " | "
                + url
                + " | "
                + e
            );
            return url != null ? url : "";
        }
    }
}
