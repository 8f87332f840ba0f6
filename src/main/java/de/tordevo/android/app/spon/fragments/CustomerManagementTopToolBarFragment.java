/*
 * Configures the shared top toolbar by removing its account button from layout with View.GONE;
 * Objects.requireNonNull throws if the toolbar has no view with that id.
 */
package de.tordevo.android.app.spon.fragments;

import android.view.View;

import com.google.android.material.appbar.MaterialToolbar;

import de.android.elffreunde.R;

import java.util.Objects;

public final class CustomerManagementTopToolBarFragment extends AbstractTopToolbarFragment {

  @Override
  public void setupToolbar(MaterialToolbar toolbar) {
    Object tempView = toolbar.findViewById(R.id.action_button_account);
    Objects.requireNonNull(tempView);

    ((View) tempView).setVisibility(View.GONE);
  }
}
