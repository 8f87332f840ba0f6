package de.tordevo.android.app.spon.fragments;

import bottomui.BottomUiHandle;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Base fragment that reports its view height to the bottom UI handle, or zero while it is slated
 * for a sliding bottom fragment.
 */
public abstract class AbstractBottomNavigationFragment extends NavigationFragment {

    public static final Companion companion = new Companion();
    private int lastHeight = -1;
    private boolean isSlatedForSlidingBottom;

    public AbstractBottomNavigationFragment(int layoutId) {
        super(layoutId);
    }

    private void observeLayoutHeight() {
        if (isSlatedForSlidingBottom) {
            if (lastHeight != 0) {
                this.dispatchHandleValue(BottomUiHandle.HANDLE_BOTTOM_UI_HEIGHT_PX, 0);
                lastHeight = 0;
            }
        } else {
            View view = this.getView();
            if (view != null) {
                ViewTreeObserver vto = view.getViewTreeObserver();
                if (vto != null) {
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            View currentView = getView();
                            if (currentView != null) {
                                ViewTreeObserver vto = currentView.getViewTreeObserver();
                                if (vto != null) {
                                    vto.removeOnGlobalLayoutListener(this);
                                }
                            }
                            Integer height = null;
                            View measuredView = getView();
                            if (measuredView != null) {
                                height = measuredView.getHeight();
                            }
                            if (height != null) {
                                int currentHeight = height;
                                if (currentHeight != lastHeight) {
                                    lastHeight = currentHeight;
                                    AbstractBottomNavigationFragment.this.dispatchHandleValue(
                                            BottomUiHandle.HANDLE_BOTTOM_UI_HEIGHT_PX, currentHeight);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    private void updateHeightFromView() {
        Integer height = null;
        if (isSlatedForSlidingBottom) {
            height = 0;
        } else {
            View view = this.getView();
            if (view != null) {
                height = view.getHeight();
            }
        }
        if (height != null) {
            int currentHeight = height;
            if (currentHeight != lastHeight) {
                lastHeight = currentHeight;
                this.dispatchHandleValue(BottomUiHandle.HANDLE_BOTTOM_UI_HEIGHT_PX, currentHeight);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d("AbstractBottomNavFrag", this + " - onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        isSlatedForSlidingBottom = this.requireArguments().getBoolean("isSlatedForSlidingBottomFragment", false);
        Log.d("AbstractBottomNavFrag", this + " - required arg == " + isSlatedForSlidingBottom);
        observeLayoutHeight();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        observeLayoutHeight();
    }

    @Override
    public void onBundleReceived(Bundle bundle) {
        super.onBundleReceived(bundle);
        if (bundle.containsKey("isSlatedForSlidingBottomFragment")) {
            isSlatedForSlidingBottom = bundle.getBoolean("isSlatedForSlidingBottomFragment");
            Log.d("AbstractBottomNavFrag", this + " receiving isSlatedForSliding: " + isSlatedForSlidingBottom);
            updateHeightFromView();
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
