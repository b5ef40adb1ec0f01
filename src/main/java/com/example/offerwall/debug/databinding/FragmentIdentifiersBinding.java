/*
 * Binds the fragment_identifiers layout to a holder of six TextViews under a NestedScrollView
 * root. inflate builds the view tree from the layout and passes its root to bind. bind fetches
 * each TextView by id in a fixed order, and it either builds the holder from all six or throws
 * NullPointerException naming the first id it could not find. The holder only keeps references to
 * the views and sets no text itself.
 */
package com.example.offerwall.debug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.offerwall.debug.R;

public final class FragmentIdentifiersBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  /**
   * All six fields share the TextView type and are read from ids of the same names. A view with a
   * matching id but another class fails in bind with ClassCastException.
   */
  @NonNull
  public final TextView activeExperimentsValue;

  @NonNull
  public final TextView customPropertiesValue;

  @NonNull
  public final TextView hasAdvertisingIdValue;

  @NonNull
  public final TextView publisherUserIdValue;

  @NonNull
  public final TextView segmentAssignedValue;

  @NonNull
  public final TextView xifaValue;

  private FragmentIdentifiersBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView activeExperimentsValue, @NonNull TextView customPropertiesValue,
      @NonNull TextView hasAdvertisingIdValue, @NonNull TextView publisherUserIdValue,
      @NonNull TextView segmentAssignedValue, @NonNull TextView xifaValue) {
    this.rootView = rootView;
    this.activeExperimentsValue = activeExperimentsValue;
    this.customPropertiesValue = customPropertiesValue;
    this.hasAdvertisingIdValue = hasAdvertisingIdValue;
    this.publisherUserIdValue = publisherUserIdValue;
    this.segmentAssignedValue = segmentAssignedValue;
    this.xifaValue = xifaValue;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentIdentifiersBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and attachToParent false, so the root is not attached and gets no parent
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentIdentifiersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the value passed to bind is this layout's root and never
    // the parent.
    View root = inflater.inflate(R.layout.fragment_identifiers, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentIdentifiersBinding bind(@NonNull View rootView) {
    // Each lookup stores its id so that the first missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.activeExperimentsValue;
      TextView activeExperimentsValue = ViewBindings.findChildViewById(rootView, id);
      if (activeExperimentsValue == null) {
        break missingId;
      }

      id = R.id.customPropertiesValue;
      TextView customPropertiesValue = ViewBindings.findChildViewById(rootView, id);
      if (customPropertiesValue == null) {
        break missingId;
      }

      id = R.id.hasAdvertisingIdValue;
      TextView hasAdvertisingIdValue = ViewBindings.findChildViewById(rootView, id);
      if (hasAdvertisingIdValue == null) {
        break missingId;
      }

      id = R.id.publisherUserIdValue;
      TextView publisherUserIdValue = ViewBindings.findChildViewById(rootView, id);
      if (publisherUserIdValue == null) {
        break missingId;
      }

      id = R.id.segmentAssignedValue;
      TextView segmentAssignedValue = ViewBindings.findChildViewById(rootView, id);
      if (segmentAssignedValue == null) {
        break missingId;
      }

      id = R.id.xifaValue;
      TextView xifaValue = ViewBindings.findChildViewById(rootView, id);
      if (xifaValue == null) {
        break missingId;
      }

      // Reached only when all six lookups succeed. Every argument except the root is a TextView,
      // so their order must match the constructor or the wrong fields would be filled without a
      // compile error.
      return new FragmentIdentifiersBinding((NestedScrollView) rootView, activeExperimentsValue,
          customPropertiesValue, hasAdvertisingIdValue, publisherUserIdValue, segmentAssignedValue,
          xifaValue);
    }
    // For example, if publisherUserIdValue is absent, the first three lookups pass, the fourth
    // breaks, and the message ends in id/publisherUserIdValue; segmentAssignedValue and xifaValue
    // are not looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
