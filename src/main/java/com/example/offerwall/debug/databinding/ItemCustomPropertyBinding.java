/*
 * Binds the item_custom_property layout, whose root is a MaterialCardView, to a holder with two
 * MaterialButtons and two TextViews besides propertyKey's value. inflate builds the tree from the
 * layout and passes its root to bind. bind finds the five children by id in a fixed order and
 * either builds the holder or throws NullPointerException naming the first absent id.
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

public final class ItemCustomPropertyBinding implements ViewBinding {
  /**
   * Exposed through getRoot with the narrowed type MaterialCardView. bind casts the passed root to
   * that class, so another root type fails with ClassCastException once all lookups pass.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton editButton;

  @NonNull
  public final TextView overrideBadge;

  @NonNull
  public final TextView propertyKey;

  @NonNull
  public final TextView propertyValue;

  @NonNull
  public final MaterialButton removeButton;

  private ItemCustomPropertyBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton editButton, @NonNull TextView overrideBadge,
      @NonNull TextView propertyKey, @NonNull TextView propertyValue,
      @NonNull MaterialButton removeButton) {
    this.rootView = rootView;
    this.editButton = editButton;
    this.overrideBadge = overrideBadge;
    this.propertyKey = propertyKey;
    this.propertyValue = propertyValue;
    this.removeButton = removeButton;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCustomPropertyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCustomPropertyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When a parent is given, it supplies layout params for the card without attaching it, so bind
    // still receives the card itself.
    View root = inflater.inflate(R.layout.item_custom_property, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCustomPropertyBinding bind(@NonNull View rootView) {
    // Each lookup stores its id so that the first missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.editButton;
      // The generic type follows the local variable, so a non-MaterialButton view with this id
      // throws ClassCastException here.
      MaterialButton editButton = ViewBindings.findChildViewById(rootView, id);
      if (editButton == null) {
        break missingId;
      }

      id = R.id.overrideBadge;
      TextView overrideBadge = ViewBindings.findChildViewById(rootView, id);
      if (overrideBadge == null) {
        break missingId;
      }

      id = R.id.propertyKey;
      TextView propertyKey = ViewBindings.findChildViewById(rootView, id);
      if (propertyKey == null) {
        break missingId;
      }

      id = R.id.propertyValue;
      TextView propertyValue = ViewBindings.findChildViewById(rootView, id);
      if (propertyValue == null) {
        break missingId;
      }

      id = R.id.removeButton;
      MaterialButton removeButton = ViewBindings.findChildViewById(rootView, id);
      if (removeButton == null) {
        break missingId;
      }

      // Reached only after all five lookups succeed; the two TextViews must keep their constructor
      // order.
      return new ItemCustomPropertyBinding((MaterialCardView) rootView, editButton, overrideBadge,
          propertyKey, propertyValue, removeButton);
    }
    // If overrideBadge and removeButton are both absent, editButton passes, the second lookup
    // breaks, and only overrideBadge is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
