package app.callbacks;

/**
 * Find in page: what app.util.CustomizedSearchBar reports to the top tool bar fragment.
 */
public interface SearchBarListener {
    void onQueryChanged(String searchQuery);

    void onQueryCleared();

    // the search view was attached (true) or detached (false)
    void setSearchActive(boolean active);

    void onNext();

    void onPrevious();
}
