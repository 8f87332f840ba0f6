/*
 * Holds one MutableLiveData per kind of message from the web layer: page context, ready flag,
 * bookmark status, navigation, download or share, onboarding, in-app purchase and audio request.
 * The post methods write these values, and the getters expose them read-only as LiveData for
 * observers. postValue can be called from any thread and delivers on the main thread, so when
 * several posts arrive before delivery, only the last value reaches observers. The fields are
 * raw-typed, so no getter except getCommandLiveData carries an element type.
 */
package webui;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.audio.AudioRequest;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;

public final class AndroidBridgeLiveData {
    /**
     * Each holder starts with no value, so a new observer receives nothing until the first post.
     */
    private final MutableLiveData pageContextState = new MutableLiveData();
    private final MutableLiveData webViewReadyState = new MutableLiveData();
    private final MutableLiveData bookmarkStatusState = new MutableLiveData();
    private final MutableLiveData navigationCommandState = new MutableLiveData();
    private final MutableLiveData downloadOrShareCommandState = new MutableLiveData();
    private final MutableLiveData onboardingCommandState = new MutableLiveData();
    private final MutableLiveData iapRequestState = new MutableLiveData();
    private final MutableLiveData audioRequestState = new MutableLiveData();

    public final LiveData getAudioRequestLiveData() {
        return this.audioRequestState;
    }

    public final LiveData getWebViewReadyLiveData() {
        return this.webViewReadyState;
    }

    /**
     * Exposes the Pair values posted by postOnboarding.
     */
    public final LiveData getCommandStringBooleanLiveData() {
        return this.onboardingCommandState;
    }

    /**
     * Exposes the Pair values posted by postDownloadRequest.
     */
    public final LiveData getCommandStringPairLiveData() {
        return this.downloadOrShareCommandState;
    }

    /**
     * Returns the same navigation holder as getCommandLiveData, so observers of either getter see
     * every value posted by postNavigation.
     */
    public final LiveData getCommandStringLiveData() {
        return this.navigationCommandState;
    }

    /** The navigation commands of postNavigation as (key, value) pairs, e.g. the offline reader's way back to the library. */
    public final LiveData<Pair<String, Object>> getCommandLiveData() {
        return this.navigationCommandState;
    }

    public final LiveData getIapRequestLiveData() {
        return this.iapRequestState;
    }

    public final LiveData getPageContextLiveData() {
        return this.pageContextState;
    }

    public final LiveData getBookmarkStatusLiveData() {
        return this.bookmarkStatusState;
    }

    public final void postAudioRequest(AudioRequest value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.audioRequestState.postValue(value);
    }

    public final void postWebViewReady(boolean ready) {
        this.webViewReadyState.postValue(ready);
    }

    public final void postOnboarding(Pair value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.onboardingCommandState.postValue(value);
    }

    public final void postDownloadRequest(Pair value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.downloadOrShareCommandState.postValue(value);
    }

    public final void postNavigation(Pair value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.navigationCommandState.postValue(value);
    }

    public final void postInAppPurchase(InAppPurchaseRequest value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.iapRequestState.postValue(value);
    }

    public final void postPageContext(PageContext value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.pageContextState.postValue(value);
    }

    public final void postBookmarkStatus(boolean isBookmarked) {
        this.bookmarkStatusState.postValue(isBookmarked);
    }
}
