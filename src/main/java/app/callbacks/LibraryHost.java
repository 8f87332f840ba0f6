package app.callbacks;

public interface LibraryHost {
    void onNavigateBack();
    void onNavigateStart();
    void onNavigateEnd();
    void onNavigateUp();
}
