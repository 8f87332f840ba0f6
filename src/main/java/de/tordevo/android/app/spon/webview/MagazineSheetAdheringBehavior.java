/*
 * Stops the app bar from reacting to nested scrolls that start on the magazine webview, its sheet
 * knob or its sheet layout, while every other scroll target keeps the default AppBarLayout
 * behavior.
 */
package de.tordevo.android.app.spon.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import de.android.elffreunde.R;

import kotlin.jvm.internal.Intrinsics;

/**
 * App bar behavior that does not start a nested scroll when the scroll target is the magazine webview,
 * the sheet knob or the sheet layout.
 */
public final class MagazineSheetAdheringBehavior extends AppBarLayout.Behavior {

    private boolean sheetTouched;

    public MagazineSheetAdheringBehavior() {
        super();
    }

    public MagazineSheetAdheringBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View directTargetChild, View target, int axes, int type) {

        Intrinsics.checkNotNullParameter(coordinatorLayout, "coordinatorLayout");
        Intrinsics.checkNotNullParameter(child, "child");
        Intrinsics.checkNotNullParameter(directTargetChild, "directTargetChild");
        Intrinsics.checkNotNullParameter(target, "target");

        // Recomputed at every nested-scroll start, from the target's id only. Because of the
        // short-circuit, super is never consulted for these three targets, so the app bar neither
        // collapses nor expands from them.
        sheetTouched = target.getId() == R.id.magazine_webview || target.getId() == R.id.magazine_sheet_knob || target.getId() == R.id.magazine_sheet_layout;
        return !sheetTouched && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type);
    }
}
