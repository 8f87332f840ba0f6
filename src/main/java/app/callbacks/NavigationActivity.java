package app.callbacks;

import app.navigation.NavigationFragmentAction;

public interface NavigationActivity {
    void onReport(
        NavigationFragmentAction oldAction,
        int direction,
        String fragTag,
        String sysTag
    );
}
