package app.callbacks;

import webui.InAppPurchaseRequest;
import webui.WebViewInstance;

import app.audio.AudioRequest;

import kotlin.Pair;

public interface WebViewHost {
    void updateFindResult(String state);
    void refreshPlaylist();
    void openNativePage(String title);
    void startPublicationDownload(Pair<String, String> chapters);
    void onWebViewReady(WebViewInstance webviewInstance);
    void openExternalPdf(String message);
    void handleIapRequest(InAppPurchaseRequest purchaseRequest);
    void shareContent(Pair<String, String> chapterPair);
    void onLoginSuccess(String text, boolean isLogout);

    void onContentFinishedLoading(WebViewInstance instance);
    void handleAudioRequest(AudioRequest playbackRequest);
}
