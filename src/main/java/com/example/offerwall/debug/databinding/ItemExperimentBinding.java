/*
 * Binds one item_experiment card to its five text views and the forceGroupButton, so a caller can
 * set texts and attach a click listener through fields. Creation always goes inflate, then bind,
 * then the private constructor; bind is also usable on its own for a card inflated elsewhere. Any
 * child absent from the layout makes bind throw with that child's resource name, so a binding
 * exists only when all six are present.
 */
package com.example.offerwall.debug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.offerwall.debug.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class ItemExperimentBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView experimentDetails;

  @NonNull
  public final TextView experimentName;

  @NonNull
  public final MaterialButton forceGroupButton;

  @NonNull
  public final TextView groupName;

  @NonNull
  public final TextView overrideStatus;

  @NonNull
  public final TextView statusBadge;

  /**
   * Reachable only from bind, after each argument has passed its null check.
   */
  private ItemExperimentBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView experimentDetails, @NonNull TextView experimentName,
      @NonNull MaterialButton forceGroupButton, @NonNull TextView groupName,
      @NonNull TextView overrideStatus, @NonNull TextView statusBadge) {
    this.rootView = rootView;
    this.experimentDetails = experimentDetails;
    this.experimentName = experimentName;
    this.forceGroupButton = forceGroupButton;
    this.groupName = groupName;
    this.overrideStatus = overrideStatus;
    this.statusBadge = statusBadge;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemExperimentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemExperimentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false gives the card layout params from the container without letting
    // inflate return the container; attaching, when asked, needs a non-null parent.
    View root = inflater.inflate(R.layout.item_experiment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemExperimentBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id still in "id" for the error message.
    int id;
    missingId: {
      // The six lookups follow alphabetical id order and the first that returns null ends the
      // block with id still set, e.g. a missing groupName leaves id at R.id.groupName even if
      // statusBadge is also gone.
      id = R.id.experimentDetails;
      TextView experimentDetails = ViewBindings.findChildViewById(rootView, id);
      if (experimentDetails == null) {
        break missingId;
      }

      id = R.id.experimentName;
      TextView experimentName = ViewBindings.findChildViewById(rootView, id);
      if (experimentName == null) {
        break missingId;
      }

      id = R.id.forceGroupButton;
      // The generic lookup casts to the assigned type, so a view under this id that is not a
      // MaterialButton throws ClassCastException instead of counting as missing.
      MaterialButton forceGroupButton = ViewBindings.findChildViewById(rootView, id);
      if (forceGroupButton == null) {
        break missingId;
      }

      id = R.id.groupName;
      TextView groupName = ViewBindings.findChildViewById(rootView, id);
      if (groupName == null) {
        break missingId;
      }

      id = R.id.overrideStatus;
      TextView overrideStatus = ViewBindings.findChildViewById(rootView, id);
      if (overrideStatus == null) {
        break missingId;
      }

      id = R.id.statusBadge;
      TextView statusBadge = ViewBindings.findChildViewById(rootView, id);
      if (statusBadge == null) {
        break missingId;
      }

      // The root is cast, not looked up, so a layout whose top view is not a MaterialCardView
      // fails here.
      return new ItemExperimentBinding((MaterialCardView) rootView, experimentDetails,
          experimentName, forceGroupButton, groupName, overrideStatus, statusBadge);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
