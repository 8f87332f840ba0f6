/*
 * Single callback that passes a title string to its implementer.
 */
package app.callbacks;

public interface TitleListener {
    void setTitle(String title);
}
