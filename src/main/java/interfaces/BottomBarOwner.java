package interfaces;

/**
 * An activity with the bottom navigation bar, whose badges are redrawn when a push adds one.
 */
public interface BottomBarOwner {

    void refreshBadges();
}
