package app.callbacks;

import app.navigation.NavigationFragmentAction;

public interface NavigationActivity {
    void onNavigationFragmentAction(
        NavigationFragmentAction oldAction,
        int direction,
        String fragTag,
        String sysTag
    );
}
