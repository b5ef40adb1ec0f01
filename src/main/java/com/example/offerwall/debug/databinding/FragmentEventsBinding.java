/*
 * Binds the fragment_events layout to a holder with five Chips, the ChipGroup filterChips, an
 * export Button and a RecyclerView. inflate builds the view tree and passes its root to bind. bind
 * fetches the eight views by id in a fixed order and either builds the holder from all of them or
 * stops at the first absent one and throws. Each view is fetched on its own, so bind does not
 * check how the chips sit relative to filterChips.
 */
package com.example.offerwall.debug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.offerwall.debug.R;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

public final class FragmentEventsBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final Chip chipAll;

  @NonNull
  public final Chip chipConfig;

  @NonNull
  public final Chip chipError;

  @NonNull
  public final Chip chipInit;

  @NonNull
  public final Chip chipShow;

  @NonNull
  public final Button exportButton;

  @NonNull
  public final ChipGroup filterChips;

  @NonNull
  public final RecyclerView recyclerView;

  private FragmentEventsBinding(@NonNull NestedScrollView rootView, @NonNull Chip chipAll,
      @NonNull Chip chipConfig, @NonNull Chip chipError, @NonNull Chip chipInit,
      @NonNull Chip chipShow, @NonNull Button exportButton, @NonNull ChipGroup filterChips,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.chipAll = chipAll;
    this.chipConfig = chipConfig;
    this.chipError = chipError;
    this.chipInit = chipInit;
    this.chipShow = chipShow;
    this.exportButton = exportButton;
    this.filterChips = filterChips;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEventsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, so nothing is attached and no parent
    // is needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEventsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_events, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEventsBinding bind(@NonNull View rootView) {
    // Each lookup stores its id so that the first missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.chipAll;
      // The generic result type comes from the local variable. A view that has this id but is not
      // a Chip therefore fails here with ClassCastException rather than yielding null.
      Chip chipAll = ViewBindings.findChildViewById(rootView, id);
      if (chipAll == null) {
        break missingId;
      }

      id = R.id.chipConfig;
      Chip chipConfig = ViewBindings.findChildViewById(rootView, id);
      if (chipConfig == null) {
        break missingId;
      }

      id = R.id.chipError;
      Chip chipError = ViewBindings.findChildViewById(rootView, id);
      if (chipError == null) {
        break missingId;
      }

      id = R.id.chipInit;
      Chip chipInit = ViewBindings.findChildViewById(rootView, id);
      if (chipInit == null) {
        break missingId;
      }

      id = R.id.chipShow;
      Chip chipShow = ViewBindings.findChildViewById(rootView, id);
      if (chipShow == null) {
        break missingId;
      }

      id = R.id.exportButton;
      Button exportButton = ViewBindings.findChildViewById(rootView, id);
      if (exportButton == null) {
        break missingId;
      }

      id = R.id.filterChips;
      ChipGroup filterChips = ViewBindings.findChildViewById(rootView, id);
      if (filterChips == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // Reached only after all eight lookups succeed; the cast of rootView runs last, after every
      // child has been found.
      return new FragmentEventsBinding((NestedScrollView) rootView, chipAll, chipConfig, chipError,
          chipInit, chipShow, exportButton, filterChips, recyclerView);
    }
    // For example, if chipError and exportButton are both absent, chipAll and chipConfig pass, the
    // third lookup breaks, and only chipError is named. The later lookups are never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
