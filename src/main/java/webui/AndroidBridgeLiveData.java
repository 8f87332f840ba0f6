package webui;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.audio.AudioRequest;
import kotlin.jvm.internal.Intrinsics;
import model.ChapterPair;

public final class AndroidBridgeLiveData {
    private final MutableLiveData articleState = new MutableLiveData();
    private final MutableLiveData loadingFlag = new MutableLiveData();
    private final MutableLiveData visibleFlag = new MutableLiveData();
    private final MutableLiveData playlistState = new MutableLiveData();
    private final MutableLiveData bookmarkState = new MutableLiveData();
    private final MutableLiveData giftState = new MutableLiveData();
    private final MutableLiveData audioState = new MutableLiveData();
    private final MutableLiveData documentState = new MutableLiveData();

    public final LiveData getDocumentState() {
        return this.documentState;
    }

    public final LiveData getLoadingFlag() {
        return this.loadingFlag;
    }

    public final LiveData getGiftState() {
        return this.giftState;
    }

    public final LiveData getBookmarkState() {
        return this.bookmarkState;
    }

    public final LiveData getPlaylistState() {
        return this.playlistState;
    }

    public final LiveData getAudioState() {
        return this.audioState;
    }

    public final LiveData getArticleState() {
        return this.articleState;
    }

    public final LiveData getVisibleFlag() {
        return this.visibleFlag;
    }

    public final void setDocumentState(AudioRequest value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.documentState.postValue(value);
    }

    public final void setLoadingFlag(boolean z) {
        this.loadingFlag.postValue(z);
    }

    public final void setGiftState(ChapterPair value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.giftState.postValue(value);
    }

    public final void setBookmarkState(ChapterPair value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.bookmarkState.postValue(value);
    }

    public final void setPlaylistState(ChapterPair value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.playlistState.postValue(value);
    }

    public final void setAudioState(InAppPurchaseRequest value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.audioState.postValue(value);
    }

    public final void setArticleState(PageContext value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.articleState.postValue(value);
    }

    public final void setVisibleFlag(boolean z) {
        this.visibleFlag.postValue(z);
    }
}
