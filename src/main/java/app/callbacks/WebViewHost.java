package app.callbacks;

import webui.InAppPurchaseRequest;
import webui.WebViewInstance;

import app.audio.AudioRequest;

import wd.j_2;

public interface WebViewHost {
    void onStateChanged(String state);
    void onClosed();
    void onTitleReceived(String title);
    void onChaptersLoaded(j_2 chapters);
    void onWebViewReady(WebViewInstance webviewInstance);
    void onMessageReceived(String message);
    void onEventRecord(InAppPurchaseRequest purchaseRequest);
    void onChaptersUpdated(j_2 chapterPair);
    void onTextReceived(String text, boolean isLogout);

    void onWebViewCreated(WebViewInstance instance);
    void onPlaybackRequested(AudioRequest playbackRequest);
}
