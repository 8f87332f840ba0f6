/*
 * Single callback that passes a NavigationFragmentAction along with an int payload, a string
 * payload and a content url.
 */
package app.callbacks;

import app.navigation.NavigationFragmentAction;

public interface NavigationActivity {
    void onNavigationFragmentAction(
        NavigationFragmentAction action,
        int payload,
        String payloadString,
        String contentUrl
    );
}
