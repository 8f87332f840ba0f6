/*
 * Hosts the home screen widget settings as a preference screen. onCreate picks the day or night
 * theme and preference XML, keeps them in a dedicated shared preferences file and returns
 * RESULT_OK with the widget id. onPostCreate inserts an app bar whose toolbar closes the screen
 * above the list. A preference listener exists only between onResume and onPause and refreshes
 * small widgets when their text size or background changes; onPause refreshes both widget kinds.
 */
package de.tordevo.android.app.spon.widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.feed.WidgetHelper;
import app.preferences.AppPreferences;
import app.util.Startup;

import com.google.android.material.appbar.AppBarLayout;

import de.android.elffreunde.R;
import de.tordevo.android.app.spon.application.MainApplication;
import de.tordevo.android.app.spon.widget.large_widget.LargeWidgetProvider;
import de.tordevo.android.app.spon.widget.small_widget.SmallWidgetProvider;

import app.util2.BitmapTinter;
import app.util2.NightModeUtils;

/**
 * Activity backend for widget configuration
 *
 */
public class WidgetConfigurationActivity extends PreferenceActivity {

    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent carries no id, and that value is then
     * what the result returns.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    private AppCompatDelegate toolbarDelegate;

    private void registerPreferenceListener() {

        // A new listener is made on every resume and replaces the field; onPause unregisters
        // whichever one is current, so registrations stay paired.
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only the two small-widget keys trigger an update, and only while small widgets
                // exist; large widgets are refreshed in onPause instead.
                if (("widget_config_textsize_small".equals(key) || "widget_config_small_background".equals(key)) &&
                        WidgetHelper.hasSmallWidgets(getMainApplication().getApplicationContext()))
                        SmallWidgetProvider.updateWidgets(WidgetConfigurationActivity.this);
            }
        };
        AppPreferences.registerWidgetConfigListener(preferenceListener);
    }

    protected static final MainApplication getMainApplication() {
        return MainApplication.getInstance();
    }

    /**
     * Created on first use. PreferenceActivity is not an AppCompatActivity, so an
     * AppCompatDelegate is needed to attach a support Toolbar.
     */
    private AppCompatDelegate getToolbarDelegate() {
        if (toolbarDelegate == null)
            toolbarDelegate = AppCompatDelegate.create(this, null /* callback */);
        return toolbarDelegate;
    }

    // Closes the configuration screen.
    private void onNavigationClick(View view) {
        finish();
    }

    private void unregisterPreferenceListener() {
        // Covers an onPause that runs before any listener has been made.
        if (preferenceListener != null)
            AppPreferences.unregisterWidgetConfigListener(preferenceListener);
    }

    private void setupToolbar(Toolbar toolbar) {
        getToolbarDelegate().setSupportActionBar(toolbar);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        boolean isNightMode = NightModeUtils.isNightMode(MainApplication.getInstance());

        // The theme is set before super.onCreate so the window and preference views are built with
        // it.
        if (isNightMode) {
            setTheme(R.style.NightWidgetConfigTheme);
        } else {
            setTheme(R.style.WidgetConfigTheme);
        }
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        PreferenceManager preferenceManager = getPreferenceManager();
        // This must run before addPreferencesFromResource so the preferences read and write the
        // package-name-plus-_widget_config file instead of the default one.
        preferenceManager.setSharedPreferencesName(getApplicationContext().getPackageName() + "_widget_config");

        if (isNightMode) {
            addPreferencesFromResource(R.xml.night_widgetpreferences);
        } else {
            addPreferencesFromResource(R.xml.widgetpreferences);
        }


        // Return the widget id with a successful result.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The OK result is set up front, so the widget is kept even if the user leaves with back
        // or the close button without changing anything.
        setResult(RESULT_OK, resultValue);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterPreferenceListener();
        Context context = getMainApplication().getApplicationContext();
        // Small widgets are reset and large ones reloaded so both pick up settings changed while
        // the screen was open.
        if (WidgetHelper.hasSmallWidgets(context))
            SmallWidgetProvider.resetWidgets(this);
        if (WidgetHelper.hasLargeWidgets(context))
            LargeWidgetProvider.immediatelyReloadWidgets(this);
    }

    @SuppressLint({"ObsoleteSdkInt", "InflateParams"})
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        boolean isNightMode = NightModeUtils.isNightMode(MainApplication.getInstance());

        final ListView listView = (ListView)findViewById(android.R.id.list);
        listView.setDivider(null);

        // Relies on the list sitting three levels below a LinearLayout in PreferenceActivity's
        // layout; if that hierarchy differs, the cast throws ClassCastException.
        ViewGroup contentView = (LinearLayout)listView.getParent().getParent().getParent();

        final AppBarLayout appBar;

        if(isNightMode) {
            // Set background color
            contentView.setBackgroundColor(ContextCompat.getColor(this, R.color.night_widget_config_background));
            // Inflated without attaching so it can be inserted at index 0 below, above the
            // preference list.
            appBar = (AppBarLayout) LayoutInflater.from(this).inflate(R.layout.night_app_bar_widget_preference, contentView, false);
        } else {
            // Set background color
            contentView.setBackgroundColor(ContextCompat.getColor(this, R.color.widget_config_background));
            appBar = (AppBarLayout) LayoutInflater.from(this).inflate(R.layout.app_bar_widget_preference, contentView, false);
        }

        // Set system bar background color
        BitmapTinter.tintSystemBars(this, ContextCompat.getColor(this, isNightMode? R.color.night_system_bar_background : R.color.system_bar_background));

        contentView.addView(appBar, 0 /* index */);

        // Turn on the preferences Toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The lookup runs after addView, so it finds the toolbar of the inserted app bar.
        setupToolbar(toolbar);

        // Set close Action
        Toolbar bar = appBar.findViewById(R.id.toolbar);
        bar.setNavigationOnClickListener(view -> onNavigationClick(view));


        Startup.applyNightMode(this, isNightMode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerPreferenceListener();
    }
}
