package app.callbacks;

public interface PublicationHost {
    void onReload();
}
