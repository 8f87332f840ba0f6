/*
 * Runs a swipeable onboarding tour in which the pager shows one background per configured image
 * path. Each page selection recolors the close controls and overlay texts, fades in that page's
 * title and text, and shows the close button only on the last page. Page 0 is prepared directly in
 * onCreate. Both close controls end the tour the same way: they go back when the tour was opened
 * from settings and otherwise open the main content. The from-settings flag is read from intent
 * extras or saved state and written back on save, so it survives recreation.
 */
package de.tordevo.android.app.spon.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.android.elffreunde.R;
import de.tordevo.android.app.spon.application.MainApplication;

import app.util2.FeatureFlags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import transition.IntentFactory;

import onboarding.BackgroundPagerAdapter;

import com.google.android.material.color.MaterialColors;

import app.util.ScreenUtils;
import app.util.WindowStyler;

public class OnboardingActivity extends AppCompatActivity {

    /**
     * True when started from the settings screen; closeOnboarding uses it to choose between
     * returning to the previous screen and opening the main content.
     */
    private boolean calledFromSettings;
    private ViewPager pager;
    private BackgroundPagerAdapter adapter;

    private void updateCloseButtonMargin() {

        final LinearLayout closePermanentlyLayout = (LinearLayout) findViewById(R.id.permanent_close_button_layout);
        // The cast requires the close layout's parent to be a ConstraintLayout; setLayoutParams at
        // the end reapplies the changed margin so the view is laid out again.
        final ConstraintLayout.LayoutParams closePermanentlyLayoutParams = (ConstraintLayout.LayoutParams) closePermanentlyLayout.getLayoutParams();
        closePermanentlyLayoutParams.rightMargin = computeCloseButtonMargin();
        closePermanentlyLayout.setLayoutParams(closePermanentlyLayoutParams);
    }

    private void applyBackgroundTheme(final int backgroundIndex) {

         final int[] darkBackgroundFlags = getResources().getIntArray(R.array.onboarding_dark_background_flags);
         // A page counts as dark only when its index lies inside the flags array and its flag is
         // positive. An index past the array, e.g. 5 with three flags, falls back to the
         // light-background colors, which are the dark icon and text.
         final boolean isDarkBackground =
             -1 < backgroundIndex && backgroundIndex < darkBackgroundFlags.length && darkBackgroundFlags[backgroundIndex] > 0;

         final ImageView closePermanentlyButton = (ImageView) findViewById(R.id.permanent_close_button);
         closePermanentlyButton.setColorFilter(MaterialColors.getColor(closePermanentlyButton,
             isDarkBackground ? R.attr.colorInvariantBrightFrame : R.attr.colorInvariantDarkFrame));

         final TextView overlayText = (TextView) findViewById(R.id.overlay_text);
         overlayText.setTextColor(isDarkBackground ? MaterialColors.getColor(overlayText, R.attr.colorInvariantBrightText) :
              MaterialColors.getColor(overlayText, R.attr.colorInvariantDarkText));

         final TextView overlayTitle = (TextView) findViewById(R.id.overlay_title);
         overlayTitle.setTextColor(isDarkBackground ? MaterialColors.getColor(overlayTitle, R.attr.colorInvariantBrightText) :
              MaterialColors.getColor(overlayTitle, R.attr.colorInvariantDarkText));
    }

    private void closeOnboarding() {

        if (calledFromSettings) {
            onBackPressed();
        } else {
            IntentFactory.finishToMainContent(this);
        }
    }

    private int computeCloseButtonMargin() {

        final int screenHeight = ScreenUtils.getScreenHeight(this);
        final int fullHdScreenWidth = Math.round(1080 * ((float) screenHeight / 1920)); // width of a 1080x1920 image scaled to the screen height
        final int screenWidth = ScreenUtils.getScreenWidth(this);
        // Example: a 1600x2560 screen gives 1080*2560/1920 = 1440, so 160 pixels are unused and
        // the margin is 80. Narrower screens clamp to 0 instead of going negative.
        int unusedScreenWidth = Math.max(screenWidth - fullHdScreenWidth, 0);
        return Math.round(unusedScreenWidth * 0.5f); // half the unused width
    }

    private CharSequence getTextForPage(final int pageNum) {

        final String[] onboardingPageTexts = getResources().getStringArray(R.array.onboarding_texts);
        // Out-of-range page numbers yield an empty string, so pages beyond the texts array show no
        // text instead of failing; getTitleForPage follows the same rule.
        return -1 < pageNum && pageNum < onboardingPageTexts.length ? onboardingPageTexts[pageNum] : "";
    }

    private CharSequence getTitleForPage(final int pageNum) {

        String[] onboardingPageTitles = getResources().getStringArray(R.array.onboarding_titles);
        return -1 < pageNum && pageNum < onboardingPageTitles.length ? onboardingPageTitles[pageNum] : "";
    }

    private void onCloseClicked(final View view) {

        closeOnboarding();
    }

    private void onPermanentCloseClicked(final View view) {

        closeOnboarding();
    }

    private void readCalledFromSettings(final Bundle savedInstanceState) {

        // A null bundle means false, and a bundle without the key also reads as false through
        // getBoolean's default.
        calledFromSettings = savedInstanceState != null ?
            savedInstanceState.getBoolean(MainApplication.getInstance().getCalledFromSettingsExtraKey()) : false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        if (FeatureFlags.isEdgeToEdgeEnabled()) {
            WindowStyler.extendLayoutIntoScreen(this);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_onboarding);

        if (FeatureFlags.isLightSystemBarsEnabled()) {
            WindowStyler.applyLightSystemBars(this);
        }

        // read savedInstanceState or intent if we are called from settings screen
        readCalledFromSettings(savedInstanceState != null ? savedInstanceState : getIntent().getExtras());
        pager = (ViewPager) findViewById(R.id.pager);

        // Only tablet resources get the computed right margin; phones keep the margin from the
        // layout.
        if (this.getResources().getBoolean(R.bool.is_tablet)) {
            updateCloseButtonMargin();
        }

        final List<String> backgroundPaths = new ArrayList<>();
        // The number of paths sets the number of pages and drives the last-page test below; the
        // titles and texts arrays are indexed by the same position.
        Collections.addAll(backgroundPaths, getResources().getStringArray(R.array.onboarding_background_file_paths));

        adapter = new BackgroundPagerAdapter(this, backgroundPaths);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {

                final Button closeButton = (Button) findViewById(R.id.btnClose);

                applyBackgroundTheme(position);

                // Check if this is the last page
                if (position == backgroundPaths.size() - 1) {

                    // the last page: show our close button since there is nothing more to swipe to
                    closeButton.setVisibility(View.VISIBLE);
                    closeButton.animate().alpha(1.0f);

                } else {
                    // some other page, just hide the close button
                    closeButton.setVisibility(View.GONE);
                }

                // update title and overlay text for visible page. further animate text changes using crossfade
                final TextView titleText = (TextView) findViewById(R.id.overlay_title);
                // Resetting alpha to 0 before setting the new text and then animating to 1 gives a
                // fade-in on every page change, including swipes back.
                titleText.setAlpha(0.0f);
                titleText.setText(getTitleForPage(position));
                titleText.animate().alpha(1.0f);

                final TextView overlayText = (TextView) findViewById(R.id.overlay_text);
                overlayText.setAlpha(0.0f);
                overlayText.setText(getTextForPage(position));
                overlayText.animate().alpha(1.0f);
            }
        });

        // ViewPager does not report the page it first shows through onPageSelected, so page 0's
        // colors and texts are applied here, at full alpha and without a fade.
        applyBackgroundTheme(0);

        // update title and overlay text the first time. further animate text changes using crossfade
        final TextView titleTextView = (TextView) findViewById(R.id.overlay_title);
        titleTextView.setText(getTitleForPage(0));
        titleTextView.setAlpha(1.0f);

        final TextView overlayTextView = (TextView) findViewById(R.id.overlay_text);
        overlayTextView.setText(getTextForPage(0));
        overlayTextView.setAlpha(1.0f);

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabDots);
        // Builds one dot tab per pager page and, with autoRefresh true, rebuilds them if the
        // adapter's data set changes.
        tabLayout.setupWithViewPager(pager, true);

        final Button closeButton = (Button) findViewById(R.id.btnClose);
        closeButton.setOnClickListener(view -> onCloseClicked(view));

        final LinearLayout permanentCloseButton = (LinearLayout) findViewById(R.id.permanent_close_button_layout);
        // The permanent close control works on every page, while btnClose is visible only on the
        // last one; both end in closeOnboarding.
        permanentCloseButton.setOnClickListener(view -> onPermanentCloseClicked(view));
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {

        super.onSaveInstanceState(outState);
        // Stored under the same key that readCalledFromSettings reads, so a recreated activity
        // keeps its close behavior.
        outState.putBoolean(MainApplication.getInstance().getCalledFromSettingsExtraKey(), calledFromSettings);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Lets the adapter free what it holds; adapter is assigned in onCreate, before this can
        // run.
        adapter.release();
    }
}
