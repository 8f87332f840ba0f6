/*
 * Base of the app's screens: sets the layout that the subclass names, wires the toolbar's navigation
 * icon and the back key to the screen's leave and close hooks, and offers the hooks that the
 * fullscreen video client (webui.FullscreenChromeClient) calls around a custom view.
 */
package base;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.android.elffreunde.R;

public abstract class BaseActivity extends AppCompatActivity {

    protected abstract int getLayoutResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());

        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            toolbar.setNavigationOnClickListener(v -> onNavigationClicked());
        }

        OnBackPressedCallback callback = getBackCallback();
        if (callback == null) {
            callback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    handleBackNavigation();
                }
            };
        }
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onHomeClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // A screen with its own back handling hands its callback in here
    protected OnBackPressedCallback getBackCallback() {
        return null;
    }

    public void handleBackNavigation() {
        onBackNavigation();
    }

    protected void onBackNavigation() {
        onCloseScreen();
        finishScreen();
    }

    protected void onHomeClicked() {
        onLeaveScreen();
        finishScreen();
    }

    protected void onNavigationClicked() {
        onLeaveScreen();
        finishScreen();
    }

    protected void finishScreen() {
        finish();
    }

    // The screen is left through the toolbar
    public void onLeaveScreen() {
    }

    // The screen is closed with the back key
    public void onCloseScreen() {
    }

    // A web page's video goes fullscreen: the screen stays on while it plays
    public void beforeCustomViewShown() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void onCustomViewShowing() {
    }

    public void onCustomViewRemoved() {
    }

    public void afterCustomViewHidden() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
