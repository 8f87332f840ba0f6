/*
 * Callbacks from web content to its native host: find results, playlist refresh, native pages,
 * publication downloads and external PDFs, sharing a title/link Pair, purchase and audio requests,
 * onboarding submission, and WebViewInstance readiness and load completion.
 */
package app.callbacks;

import webui.InAppPurchaseRequest;
import webui.WebViewInstance;

import app.audio.AudioRequest;

import kotlin.Pair;

public interface WebViewHost {
    void updateFindResult(String result);
    void refreshPlaylist();
    void openNativePage(String key);
    void startPublicationDownload(Pair<String, String> urlAndMetaUrl);
    void onWebViewReady(WebViewInstance webviewInstance);
    void openExternalPdf(String url);
    void handleIapRequest(InAppPurchaseRequest purchaseRequest);
    void shareContent(Pair<String, String> titleAndLink);
    void onOnboardingSubmitted(String pushTagsJson, boolean postponePermissionDialog);

    void onContentFinishedLoading(WebViewInstance instance);
    void handleAudioRequest(AudioRequest playbackRequest);
}
