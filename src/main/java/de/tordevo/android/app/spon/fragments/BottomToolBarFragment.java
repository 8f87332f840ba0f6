/*
 * Builds and maintains a bottom navigation toolbar. setupViews inflates the menu, wires the back
 * and home buttons, tints every icon with the toolbar's on-color attribute, and starts all five
 * content actions hidden and disabled. Later callbacks update it: onPageContextChanged shows and
 * enables gift, audio, bookmark, comment and share per the page's flags, onBookmarkStatusUpdated
 * swaps the bookmark icon, and onThirdLevelNavigationChanged toggles the home button. Taps on
 * buttons, menu items (except the spacer) and the audio popup are forwarded through sendNavAction
 * as TAP_TOOL_BAR_ACTION with the tapped view's or item's id.
 */
package de.tordevo.android.app.spon.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.MaterialToolbar;

import app.util2.BitmapTinter;
import app.util2.FeatureFlags;

import de.android.elffreunde.R;

import java.util.Objects;

import app.navigation.NavigationFragmentAction;

import app.util.ScreenUtils;

import webui.PageContext;

/**
 * Bottom Navigation Toolbar.
 */
public final class BottomToolBarFragment extends NavigationFragment {

  /**
   * Home button container, stored by setupToolbarActions and looked up again in
   * onThirdLevelNavigationChanged if it is still null at that point.
   */
  private LinearLayout homeLayout;

  public BottomToolBarFragment() {
    super(R.layout.nav_fragment_bottom_tool_bar);
  }

  /**
   * Filled icon means bookmarked, framed means not; onPageContextChanged always passes false, so
   * each page change resets the icon to framed.
   */
  private int getBookmarkIconRes(boolean isBookmarked) {
    return isBookmarked ? R.drawable.icon_bookmark_filled : R.drawable.icon_bookmark_framed;
  }

  /**
   * requireView throws IllegalStateException when the fragment has no view yet or any more, so
   * this only works between view creation and destruction.
   */
  private Menu getToolbarMenu() {
    View view = requireView().findViewById(R.id.toolbar_fragment);
    MaterialToolbar toolbar = (MaterialToolbar) view;
    Menu menu = toolbar.getMenu();
    return menu;
  }

  /**
   * Wires the two fixed buttons that live inside the toolbar layout rather than in its menu:
   * tooltips, click forwarding and tinted backgrounds.
   */
  private void setupToolbarActions(MaterialToolbar toolbar) {
    LinearLayout backLayout = toolbar.findViewById(R.id.action_layout_back);
    homeLayout = toolbar.findViewById(R.id.action_layout_home);

    // Tooltips are only attached when FeatureFlags reports API 26 or later; requireNonNull makes a
    // missing home container throw here, while the listener below tolerates null.
    if (FeatureFlags.isApi26OrLater()) {
      TooltipCompat.setTooltipText(backLayout, getString(R.string.app_bar_action_back));
      TooltipCompat.setTooltipText(Objects.requireNonNull(homeLayout), getString(R.string.app_bar_action_home));
    }
    // The static click handlers take the fragment explicitly, so it is captured once here for both
    // lambdas.
    BottomToolBarFragment fragment = BottomToolBarFragment.this;
    backLayout.setOnClickListener(view ->
        onBackActionClicked(fragment, view)
    );
    if (homeLayout != null) {
      homeLayout.setOnClickListener(
          view -> onHomeActionClicked(fragment, view)
      );
    }

    // The tinted drawable is set as the button background, not its image, so both buttons pick up
    // the colorOnBottomToolBar theme color.
    ImageButton backButton = toolbar.findViewById(R.id.action_button_back);
    Context context = requireContext();
    backButton.setBackground(BitmapTinter.getTintedDrawable(
        R.drawable.icon_back,
        R.attr.colorOnBottomToolBar,
        context
    ));

    ImageButton homeButton = toolbar.findViewById(R.id.action_button_home);
    Context homeContext = requireContext();
    homeButton.setBackground(BitmapTinter.getTintedDrawable(
        R.drawable.bottom_bar_home_unselected,
        R.attr.colorOnBottomToolBar,
        homeContext
    ));
  }

  /**
   * Reports the container id action_layout_back, not the button id, so receivers must match on the
   * layout id.
   */
  private static void onBackActionClicked(BottomToolBarFragment fragment, View view) {
    fragment.sendNavAction(
        NavigationFragmentAction.TAP_TOOL_BAR_ACTION, R.id.action_layout_back
    );
  }

  private static void onHomeActionClicked(BottomToolBarFragment fragment, View view) {
    fragment.sendNavAction(NavigationFragmentAction.TAP_TOOL_BAR_ACTION, R.id.action_layout_home);
  }

  /**
   * Returns false only for the spacer, leaving that click unconsumed; every other item is
   * consumed. Example: tapping share sends TAP_TOOL_BAR_ACTION with R.id.action_share, while the
   * audio item opens a popup instead of forwarding.
   */
  private static boolean onToolbarMenuItemClicked(BottomToolBarFragment fragment, MenuItem item) {
    boolean result = false;
    if (item.getItemId() == R.id.margin_right_item) {
      // the spacer item is not handled
      result = false;
    } else if (item.getItemId() == R.id.action_playback_and_playlist) {
      // The menu item is not itself a View, so the anchor is found by id in the activity;
      // requireNonNull throws if no such view is currently present there.
      View view = fragment.requireActivity().findViewById(R.id.action_playback_and_playlist);
      Objects.requireNonNull(view);
      fragment.showAudioPopupMenu(view);
      result = true;
    } else {
      fragment.sendNavAction(NavigationFragmentAction.TAP_TOOL_BAR_ACTION, item.getItemId());
      result = true;
    }

    return result;
  }

  /**
   * Builds a popup anchored on the audio action, forces icons to show, tints the two known entries
   * to match the toolbar, and routes their clicks back through onAudioPopupItemClicked.
   */
  private void showAudioPopupMenu(View view) {
    PopupMenu popupMenu = new PopupMenu(requireActivity(), view);
    popupMenu.setForceShowIcon(true);
    popupMenu.inflate(R.menu.audio_popup_menu);

    MenuItem addToPlaylistItem = popupMenu.getMenu().findItem(R.id.popup_choice_add_to_playlist);
    if (addToPlaylistItem != null) {
      FragmentActivity activity = requireActivity();
      Drawable icon = BitmapTinter.getTintedDrawable(
          R.drawable.icon_add_to_playlist, R.attr.colorOnBottomToolBar, activity
      );
      addToPlaylistItem.setIcon(icon);
    }

    MenuItem playAudioItem =  popupMenu.getMenu().findItem(R.id.popup_choice_play_audio);
    if (playAudioItem != null) {
      FragmentActivity activity = requireActivity();
      Drawable icon = BitmapTinter.getTintedDrawable(
          R.drawable.icon_playback, R.attr.colorOnBottomToolBar, activity
      );
      playAudioItem.setIcon(icon);
    }

    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
      final BottomToolBarFragment fragment = BottomToolBarFragment.this;
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        return onAudioPopupItemClicked(fragment, item);
      }
    });
    popupMenu.show();
  }

  /**
   * Forwards the add-to-playlist and play choices with their own ids; it returns true for every
   * item, so any other entry is consumed without effect.
   */
  private static boolean onAudioPopupItemClicked(BottomToolBarFragment fragment, MenuItem item) {
    Objects.requireNonNull(item);
    switch(item.getItemId()) {
    case R.id.popup_choice_add_to_playlist: {
      fragment.sendNavAction(
          NavigationFragmentAction.TAP_TOOL_BAR_ACTION, R.id.popup_choice_add_to_playlist
      );
      break;
    }
    case R.id.popup_choice_play_audio: {
      fragment.sendNavAction(
          NavigationFragmentAction.TAP_TOOL_BAR_ACTION, R.id.popup_choice_play_audio
      );
      break;
    }
    default: {
      break;
    }
    }
    return true;
  }

  @Override
  public String getContentUrlKey() {
    return "contentUrlBottomFragment";
  }

  @Override
  public String getResultKey() {
    // Fixed key string handed to the NavigationFragment base class for this fragment's result.
    return "resultKeyBottomFragment";
  }

  /**
   * Retints the bookmark icon after the base class runs; findItem is not null-checked, so the menu
   * inflated by setupViews must contain action_bookmark.
   */
  @Override
  public void onBookmarkStatusUpdated(boolean isBookmarked) {
    super.onBookmarkStatusUpdated(isBookmarked);
    Menu menu = getToolbarMenu();
    MenuItem bookmarkItem = menu.findItem(R.id.action_bookmark);

    int bookmarkIconRes = getBookmarkIconRes(isBookmarked);
    FragmentActivity activity = requireActivity();
    Drawable icon = BitmapTinter.getTintedDrawable(
        bookmarkIconRes, R.attr.colorOnBottomToolBar, activity
    );
    bookmarkItem.setIcon(icon);
  }

  /**
   * Home is visible and enabled only on third-level navigation: true gives VISIBLE and enabled,
   * false gives GONE and disabled. The re-lookup covers a call that arrives before
   * setupToolbarActions stored the field.
   */
  @Override
  public void onThirdLevelNavigationChanged(boolean isThirdLevelNavigation) {
    super.onThirdLevelNavigationChanged(isThirdLevelNavigation);
    if (homeLayout == null) {
      View view = requireView().findViewById(R.id.toolbar_fragment);
      MaterialToolbar toolbar = (MaterialToolbar) view;

      homeLayout = toolbar.findViewById(R.id.action_layout_home);
    }
    if (homeLayout != null) {
      homeLayout.setVisibility(isThirdLevelNavigation ? View.VISIBLE : View.GONE);
    }
    if (homeLayout != null) {
      homeLayout.setEnabled(isThirdLevelNavigation);
    }
  }

  /**
   * Each optional item mirrors its page flag for both visibility and enabled state, and items
   * absent from the menu are skipped. Audio reads the method isAudioEnabled() while the others
   * read fields.
   */
  @Override
  public void onPageContextChanged(PageContext pageContext) {
    super.onPageContextChanged(pageContext);

    Menu menu = getToolbarMenu();
    MenuItem giftItem = menu.findItem(R.id.action_gift_article);
    if (giftItem != null) {
      giftItem.setVisible(pageContext.isGiftArticleEnabled);
    }
    if (giftItem != null) {
      giftItem.setEnabled(pageContext.isGiftArticleEnabled);
    }

    MenuItem playbackItem = menu.findItem(R.id.action_playback_and_playlist);
    if (playbackItem != null) {
      playbackItem.setVisible(pageContext.isAudioEnabled());
    }
    if (playbackItem != null) {
      playbackItem.setEnabled(pageContext.isAudioEnabled());
    }

    // Resetting to the framed icon means a bookmarked page needs onBookmarkStatusUpdated(true)
    // after this call to show the filled icon.
    MenuItem bookmarkItem = menu.findItem(R.id.action_bookmark);
    if (bookmarkItem != null) {
      int bookmarkIconRes = getBookmarkIconRes(false);
      FragmentActivity activity = requireActivity();
      Drawable icon = BitmapTinter.getTintedDrawable(
          bookmarkIconRes, R.attr.colorOnBottomToolBar, activity);
      bookmarkItem.setIcon(icon);
    }
    if (bookmarkItem != null) {
      bookmarkItem.setVisible(pageContext.isBookmarkEnabled);
    }
    if (bookmarkItem != null) {
      bookmarkItem.setEnabled(pageContext.isBookmarkEnabled);
    }

    MenuItem commentItem = menu.findItem(R.id.action_comment);
    if (commentItem != null) {
      commentItem.setVisible(pageContext.isCommentsEnabled);
    }
    if (commentItem != null) {
      commentItem.setEnabled(pageContext.isCommentsEnabled);
    }

    MenuItem shareItem = menu.findItem(R.id.action_share);
    if (shareItem != null) {
      shareItem.setVisible(pageContext.isSharingEnabled);

    }
    if (shareItem != null) {
      shareItem.setEnabled(pageContext.isSharingEnabled);
    }
  }

  /**
   * Order matters: the menu is inflated before any findItem call, icons are tinted once here, and
   * every content item stays hidden and disabled until onPageContextChanged enables it.
   */
  @Override
  public void setupViews(View view) {
    View tempView1 =  view.findViewById(R.id.toolbar_fragment);
    MaterialToolbar toolbar = (MaterialToolbar) tempView1;
    toolbar.inflateMenu(R.menu.menu_bottom_tool_bar_default);

    setupToolbarActions(toolbar);

    Menu menu = toolbar.getMenu();

    MenuItem giftItem = menu.findItem(R.id.action_gift_article);
    if (giftItem != null) {
      Context context = requireContext();
      Drawable icon = BitmapTinter.getTintedDrawable(
          R.drawable.icon_gift, R.attr.colorOnBottomToolBar, context
      );
      giftItem.setIcon(icon);
    }
    if (giftItem != null) {
      giftItem.setVisible(false);
    }
    if (giftItem != null) {
      giftItem.setEnabled(false);
    }

    MenuItem playbackItem = menu.findItem(R.id.action_playback_and_playlist);
    if (playbackItem != null) {
      Context context = requireContext();
      Drawable icon = BitmapTinter.getTintedDrawable(
          R.drawable.icon_text2speech, R.attr.colorOnBottomToolBar, context
      );
      playbackItem.setIcon(icon);
    }
    if (playbackItem != null) {
      playbackItem.setVisible(false);
    }
    if (playbackItem != null) {
      playbackItem.setEnabled(false);
    }

    MenuItem bookmarkItem = menu.findItem(R.id.action_bookmark);
    if (bookmarkItem != null) {
      Context context = requireContext();
      Drawable icon = BitmapTinter.getTintedDrawable(
          R.drawable.icon_bookmark_framed, R.attr.colorOnBottomToolBar, context
      );
      bookmarkItem.setIcon(icon);
    }
    if (bookmarkItem != null) {
      bookmarkItem.setVisible(false);
    }
    if (bookmarkItem != null) {
      bookmarkItem.setEnabled(false);
    }

    MenuItem commentItem = menu.findItem(R.id.action_comment);
    if (commentItem != null) {
      Context context = requireContext();
      Drawable icon = BitmapTinter.getTintedDrawable(
          R.drawable.icon_comment, R.attr.colorOnBottomToolBar, context
      );
      commentItem.setIcon(icon);
    }
    if (commentItem != null) {
      commentItem.setVisible(false);
    }
    if (commentItem != null) {
      commentItem.setEnabled(false);
    }

    MenuItem shareItem = menu.findItem(R.id.action_share);
    if (shareItem != null) {
      Context context = requireContext();
      Drawable icon = BitmapTinter.getTintedDrawable(
          R.drawable.icon_share, R.attr.colorOnBottomToolBar, context
      );
      shareItem.setIcon(icon);
    }
    if (shareItem != null) {
      shareItem.setVisible(false);
    }
    if (shareItem != null) {
      shareItem.setEnabled(false);
    }

    // Spacer view 10 dp wide (converted to pixels by ScreenUtils) and as tall as its parent, set
    // as the action view of margin_right_item to pad the toolbar's right edge.
    Context context = requireContext();
    View tempView = new View(context);

    Context contextTemp = requireContext();
    int visibleWidth = ScreenUtils.dpToPx(10f, contextTemp);
    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(visibleWidth, ViewGroup.LayoutParams.FILL_PARENT);
    tempView.setLayoutParams(layoutParams);

    MenuItem marginRightItem = menu.findItem(R.id.margin_right_item);
    // Not null-checked, so the default menu must define margin_right_item or this line throws.
    marginRightItem.setActionView(tempView);

    // The menu click listener is installed last, after every item has been configured.
    BottomToolBarFragment fragment = BottomToolBarFragment.this;
    toolbar.setOnMenuItemClickListener(
      menuItem -> onToolbarMenuItemClicked(fragment, menuItem)
    );
  }
}
