/*
 * Configures the shared top toolbar so tapping its account button sends TAP_TOOL_BAR_ACTION with
 * that button's id through sendNavAction.
 */
package de.tordevo.android.app.spon.fragments;

import android.view.View;
import android.widget.ImageView;

import com.google.android.material.appbar.MaterialToolbar;

import de.android.elffreunde.R;

import app.navigation.NavigationFragmentAction;

public final class TopToolBarFragment extends AbstractTopToolbarFragment {

  private static void onAccountButtonClicked(TopToolBarFragment fragment, View view) {
    fragment.sendNavAction(NavigationFragmentAction.TAP_TOOL_BAR_ACTION, R.id.action_button_account);
  }

  @Override
  public void setupToolbar(MaterialToolbar toolbar) {
    // The cast requires the account view to be an ImageView; the fragment is captured so the
    // static handler can forward through it.
    TopToolBarFragment fragment = TopToolBarFragment.this;
    ((ImageView) toolbar.findViewById(R.id.action_button_account)).setOnClickListener(
        view -> onAccountButtonClicked(fragment, view)
    );
  }
}
