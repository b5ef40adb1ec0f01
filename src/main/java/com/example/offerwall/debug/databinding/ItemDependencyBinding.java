/*
 * Wraps one inflated item_dependency card and the eight child views it must hold, so a caller
 * reads them as fields instead of looking each up by id. Both inflate overloads end in bind, which
 * finds every child, throws naming the first missing id, and only then builds the instance. The
 * binding keeps nothing but these view references, so a holder can keep one per card and fill its
 * texts and icon directly.
 */
package com.example.offerwall.debug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.offerwall.debug.R;
import com.google.android.material.card.MaterialCardView;

public final class ItemDependencyBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView adapterStatus;

  @NonNull
  public final TextView errorMessage;

  @NonNull
  public final TextView providerName;

  @NonNull
  public final TextView sdkName;

  @NonNull
  public final TextView sdkStatus;

  @NonNull
  public final TextView statusBadge;

  @NonNull
  public final ImageView statusIcon;

  @NonNull
  public final TextView version;

  /**
   * Private so that bind is the only way in, which means every field was checked non-null before
   * it was stored.
   */
  private ItemDependencyBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView adapterStatus, @NonNull TextView errorMessage,
      @NonNull TextView providerName, @NonNull TextView sdkName, @NonNull TextView sdkStatus,
      @NonNull TextView statusBadge, @NonNull ImageView statusIcon, @NonNull TextView version) {
    this.rootView = rootView;
    this.adapterStatus = adapterStatus;
    this.errorMessage = errorMessage;
    this.providerName = providerName;
    this.sdkName = sdkName;
    this.sdkStatus = sdkStatus;
    this.statusBadge = statusBadge;
    this.statusIcon = statusIcon;
    this.version = version;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDependencyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDependencyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets it supply layout params, while false keeps the card as the returned
    // view; with true LayoutInflater would return the parent, and bind would search and cast the
    // wrong view. attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.item_dependency, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDependencyBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id still in "id" for the error message.
    int id;
    missingId: {
      // Lookups run in alphabetical id order and stop at the first miss: if the layout lacked
      // sdkName, the three earlier views are found, id still holds R.id.sdkName, and the message
      // names sdkName whatever else is absent.
      id = R.id.adapterStatus;
      TextView adapterStatus = ViewBindings.findChildViewById(rootView, id);
      if (adapterStatus == null) {
        break missingId;
      }

      id = R.id.errorMessage;
      TextView errorMessage = ViewBindings.findChildViewById(rootView, id);
      if (errorMessage == null) {
        break missingId;
      }

      id = R.id.providerName;
      TextView providerName = ViewBindings.findChildViewById(rootView, id);
      if (providerName == null) {
        break missingId;
      }

      id = R.id.sdkName;
      TextView sdkName = ViewBindings.findChildViewById(rootView, id);
      if (sdkName == null) {
        break missingId;
      }

      id = R.id.sdkStatus;
      TextView sdkStatus = ViewBindings.findChildViewById(rootView, id);
      if (sdkStatus == null) {
        break missingId;
      }

      id = R.id.statusBadge;
      TextView statusBadge = ViewBindings.findChildViewById(rootView, id);
      if (statusBadge == null) {
        break missingId;
      }

      id = R.id.statusIcon;
      ImageView statusIcon = ViewBindings.findChildViewById(rootView, id);
      if (statusIcon == null) {
        break missingId;
      }

      id = R.id.version;
      TextView version = ViewBindings.findChildViewById(rootView, id);
      if (version == null) {
        break missingId;
      }

      // The root itself must be a MaterialCardView, or this cast throws ClassCastException after
      // all children were found.
      return new ItemDependencyBinding((MaterialCardView) rootView, adapterStatus, errorMessage,
          providerName, sdkName, sdkStatus, statusBadge, statusIcon, version);
    }
    // Turns the numeric id into its package:type/name form, so the exception names the view
    // instead of showing a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
