/*
 * Single-method callback that opens a target URL in a given activity from a message string.
 */
package webui;

import androidx.appcompat.app.AppCompatActivity;

public interface WebViewHost {

    void openTargetUrl(AppCompatActivity activity, String web2AppMsg);
}
