/*
 * Single no-argument callback signalling that the publications have changed.
 */
package app.callbacks;

public interface PublicationHost {
    void onPublicationsChanged();
}
