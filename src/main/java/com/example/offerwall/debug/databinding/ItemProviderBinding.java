/*
 * Binds one item_provider card to five status text views and the testProviderButton. The inflate
 * overloads build the card and pass it to bind, which checks each child by id, stops with a
 * NullPointerException naming the first one missing, and otherwise builds the binding. Callers
 * then set labels and a button listener through the public fields and get the card back from
 * getRoot.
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

public final class ItemProviderBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView activeIndicator;

  @NonNull
  public final TextView contentStatus;

  @NonNull
  public final TextView initStatus;

  @NonNull
  public final TextView priorityBadge;

  @NonNull
  public final TextView providerName;

  @NonNull
  public final MaterialButton testProviderButton;

  /**
   * Private so bind, after its null checks, is the only constructor caller.
   */
  private ItemProviderBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView activeIndicator, @NonNull TextView contentStatus,
      @NonNull TextView initStatus, @NonNull TextView priorityBadge,
      @NonNull TextView providerName, @NonNull MaterialButton testProviderButton) {
    this.rootView = rootView;
    this.activeIndicator = activeIndicator;
    this.contentStatus = contentStatus;
    this.initStatus = initStatus;
    this.priorityBadge = priorityBadge;
    this.providerName = providerName;
    this.testProviderButton = testProviderButton;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProviderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProviderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params; attaching separately keeps the card, not the parent, as
    // the view handed to bind. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.item_provider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProviderBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id still in "id" for the error message.
    int id;
    missingId: {
      // Children are checked in alphabetical id order; with initStatus missing, activeIndicator
      // and contentStatus are found first and the error names initStatus.
      id = R.id.activeIndicator;
      TextView activeIndicator = ViewBindings.findChildViewById(rootView, id);
      if (activeIndicator == null) {
        break missingId;
      }

      id = R.id.contentStatus;
      TextView contentStatus = ViewBindings.findChildViewById(rootView, id);
      if (contentStatus == null) {
        break missingId;
      }

      id = R.id.initStatus;
      TextView initStatus = ViewBindings.findChildViewById(rootView, id);
      if (initStatus == null) {
        break missingId;
      }

      id = R.id.priorityBadge;
      TextView priorityBadge = ViewBindings.findChildViewById(rootView, id);
      if (priorityBadge == null) {
        break missingId;
      }

      id = R.id.providerName;
      TextView providerName = ViewBindings.findChildViewById(rootView, id);
      if (providerName == null) {
        break missingId;
      }

      id = R.id.testProviderButton;
      // The generic lookup casts to MaterialButton, so a different view type under this id throws
      // ClassCastException rather than being reported as missing.
      MaterialButton testProviderButton = ViewBindings.findChildViewById(rootView, id);
      if (testProviderButton == null) {
        break missingId;
      }

      // Fails with ClassCastException if the inflated root is not a MaterialCardView, even though
      // every child was found.
      return new ItemProviderBinding((MaterialCardView) rootView, activeIndicator, contentStatus,
          initStatus, priorityBadge, providerName, testProviderButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
