package app.callbacks;

import webui.WebViewInstance;

public interface MessageListener {
    void onShowMessage();
    void onMessageAction(String messageId, WebViewInstance instance, boolean isViewed);
}
