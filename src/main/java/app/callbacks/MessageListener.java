/*
 * Asks its implementer to expand the top app bar, or passes it a changed content url with its
 * WebViewInstance and an onboarding-pending flag.
 */
package app.callbacks;

import webui.WebViewInstance;

public interface MessageListener {
    void expandTopAppBar();
    void onContentUrlChanged(String contentUrl, WebViewInstance instance, boolean onboardingPending);
}
