package app.model;

/**
 * An article known by its url (UrlUtils.resolveUrl falls back to it).
 */
public class ArticleRef {

    private final String url;

    public ArticleRef(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
