package webui;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.audio.AudioRequest;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;

public final class AndroidBridgeLiveData {
    private final MutableLiveData articleState = new MutableLiveData();
    private final MutableLiveData loadingFlag = new MutableLiveData();
    private final MutableLiveData visibleFlag = new MutableLiveData();
    private final MutableLiveData playlistState = new MutableLiveData();
    private final MutableLiveData bookmarkState = new MutableLiveData();
    private final MutableLiveData giftState = new MutableLiveData();
    private final MutableLiveData audioState = new MutableLiveData();
    private final MutableLiveData documentState = new MutableLiveData();

    public final LiveData getAudioRequestLiveData() {
        return this.documentState;
    }

    public final LiveData getWebViewReadyLiveData() {
        return this.loadingFlag;
    }

    public final LiveData getCommandStringBooleanLiveData() {
        return this.giftState;
    }

    public final LiveData getCommandStringPairLiveData() {
        return this.bookmarkState;
    }

    public final LiveData getCommandStringLiveData() {
        return this.playlistState;
    }

    /** The navigation commands of postNavigation as (key, value) pairs, e.g. the offline reader's way back to the library. */
    public final LiveData<Pair<String, Object>> getCommandLiveData() {
        return this.playlistState;
    }

    public final LiveData getIapRequestLiveData() {
        return this.audioState;
    }

    public final LiveData getPageStartLiveData() {
        return this.articleState;
    }

    public final LiveData getBookmarkStatusLiveData() {
        return this.visibleFlag;
    }

    public final void postAudioRequest(AudioRequest value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.documentState.postValue(value);
    }

    public final void postWebViewReady(boolean z) {
        this.loadingFlag.postValue(z);
    }

    public final void postOnboarding(Pair value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.giftState.postValue(value);
    }

    public final void postDownloadRequest(Pair value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.bookmarkState.postValue(value);
    }

    public final void postNavigation(Pair value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.playlistState.postValue(value);
    }

    public final void postInAppPurchase(InAppPurchaseRequest value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.audioState.postValue(value);
    }

    public final void postPageContext(PageContext value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.articleState.postValue(value);
    }

    public final void postBookmarkStatus(boolean z) {
        this.visibleFlag.postValue(z);
    }
}
