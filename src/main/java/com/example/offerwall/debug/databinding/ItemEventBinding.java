/*
 * Binds one item_event card to its four text views for event type, payload, provider and
 * timestamp. Each inflate overload inflates the layout and passes the card to bind, the single
 * place that checks all four children and builds the instance. A missing child throws at once, so
 * a returned binding never holds a null view.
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
import com.google.android.material.card.MaterialCardView;

public final class ItemEventBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView eventType;

  @NonNull
  public final TextView payload;

  @NonNull
  public final TextView provider;

  @NonNull
  public final TextView timestamp;

  private ItemEventBinding(@NonNull MaterialCardView rootView, @NonNull TextView eventType,
      @NonNull TextView payload, @NonNull TextView provider, @NonNull TextView timestamp) {
    this.rootView = rootView;
    this.eventType = eventType;
    this.payload = payload;
    this.provider = provider;
    this.timestamp = timestamp;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEventBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching is done separately so the inflated
    // card, not the parent, reaches bind. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.item_event, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemEventBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id still in "id" for the error message.
    int id;
    missingId: {
      // Checked in alphabetical order; with payload and timestamp both missing, the loop stops at
      // payload, so only that id is reported.
      id = R.id.eventType;
      TextView eventType = ViewBindings.findChildViewById(rootView, id);
      if (eventType == null) {
        break missingId;
      }

      id = R.id.payload;
      TextView payload = ViewBindings.findChildViewById(rootView, id);
      if (payload == null) {
        break missingId;
      }

      id = R.id.provider;
      TextView provider = ViewBindings.findChildViewById(rootView, id);
      if (provider == null) {
        break missingId;
      }

      id = R.id.timestamp;
      TextView timestamp = ViewBindings.findChildViewById(rootView, id);
      if (timestamp == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is anything other than a MaterialCardView.
      return new ItemEventBinding((MaterialCardView) rootView, eventType, payload, provider,
          timestamp);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
