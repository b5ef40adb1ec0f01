/*
 * Binds one item_pending_event card to its six text views: payload, priority, provider, retry,
 * timestamp and type. Inflating goes through bind, which looks up each child, throws with the
 * resource name of the first one it cannot find, and otherwise hands all of them to the private
 * constructor. Only the views are kept, so a binding can be reused for a new event by rewriting
 * its texts.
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

public final class ItemPendingEventBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView eventPayload;

  @NonNull
  public final TextView eventPriority;

  @NonNull
  public final TextView eventProvider;

  @NonNull
  public final TextView eventRetry;

  @NonNull
  public final TextView eventTimestamp;

  @NonNull
  public final TextView eventType;

  /**
   * Private, so every instance comes from bind with all six views already known to be non-null.
   */
  private ItemPendingEventBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView eventPayload, @NonNull TextView eventPriority,
      @NonNull TextView eventProvider, @NonNull TextView eventRetry,
      @NonNull TextView eventTimestamp, @NonNull TextView eventType) {
    this.rootView = rootView;
    this.eventPayload = eventPayload;
    this.eventPriority = eventPriority;
    this.eventProvider = eventProvider;
    this.eventRetry = eventRetry;
    this.eventTimestamp = eventTimestamp;
    this.eventType = eventType;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPendingEventBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPendingEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent but without attaching keeps the card as the returned root for
    // bind; attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.item_pending_event, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPendingEventBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id still in "id" for the error message.
    int id;
    missingId: {
      // Order is alphabetical, not layout order: if eventRetry and eventType are both absent,
      // eventPayload, eventPriority and eventProvider are found, the block exits at eventRetry,
      // and only eventRetry is named.
      id = R.id.eventPayload;
      TextView eventPayload = ViewBindings.findChildViewById(rootView, id);
      if (eventPayload == null) {
        break missingId;
      }

      id = R.id.eventPriority;
      TextView eventPriority = ViewBindings.findChildViewById(rootView, id);
      if (eventPriority == null) {
        break missingId;
      }

      id = R.id.eventProvider;
      TextView eventProvider = ViewBindings.findChildViewById(rootView, id);
      if (eventProvider == null) {
        break missingId;
      }

      id = R.id.eventRetry;
      TextView eventRetry = ViewBindings.findChildViewById(rootView, id);
      if (eventRetry == null) {
        break missingId;
      }

      id = R.id.eventTimestamp;
      TextView eventTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (eventTimestamp == null) {
        break missingId;
      }

      id = R.id.eventType;
      TextView eventType = ViewBindings.findChildViewById(rootView, id);
      if (eventType == null) {
        break missingId;
      }

      // The cast requires the layout root to be a MaterialCardView; any other root type throws
      // ClassCastException.
      return new ItemPendingEventBinding((MaterialCardView) rootView, eventPayload, eventPriority,
          eventProvider, eventRetry, eventTimestamp, eventType);
    }
    // The message carries the full resource name of the id left in id, such as the
    // package-qualified id/eventRetry entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
