package app.callbacks;

import webui.InAppPurchaseRequest;
import webui.WebViewInstance;

import app.audio.AudioRequest;

import kotlin.Pair;

public interface WebViewHost {
    void onStateChanged(String state);
    void onClosed();
    void onTitleReceived(String title);
    void onChaptersLoaded(Pair chapters);
    void onWebViewReady(WebViewInstance webviewInstance);
    void onMessageReceived(String message);
    void handleIapRequest(InAppPurchaseRequest purchaseRequest);
    void onChaptersUpdated(Pair chapterPair);
    void onTextReceived(String text, boolean isLogout);

    void onWebViewCreated(WebViewInstance instance);
    void handleAudioRequest(AudioRequest playbackRequest);
}
