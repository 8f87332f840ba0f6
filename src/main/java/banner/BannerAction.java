/*
 * Actions a banner asks its displayer to perform after a user interaction.
 */
package banner;

public enum BannerAction {
    REFRESH_BANNERS, NAVIGATE_TO_OFFLINE_LIBRARY, OPEN_PLAYLIST;
}
