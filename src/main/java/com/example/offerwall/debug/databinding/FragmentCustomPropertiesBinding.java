/*
 * Binds the views of the fragment_custom_properties layout to typed fields. inflate builds the
 * view tree from that layout and passes its root to bind, which finds two Buttons, a TextView and
 * a RecyclerView by id and wraps them, with the root, in a new holder whose fields are set once.
 * bind can also be called on a root that is already inflated, and it throws instead of returning a
 * holder with any view left out.
 */
package com.example.offerwall.debug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.offerwall.debug.R;

public final class FragmentCustomPropertiesBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final Button addPropertyButton;

  @NonNull
  public final Button clearAllButton;

  @NonNull
  public final TextView emptyState;

  @NonNull
  public final RecyclerView recyclerView;

  private FragmentCustomPropertiesBinding(@NonNull NestedScrollView rootView,
      @NonNull Button addPropertyButton, @NonNull Button clearAllButton,
      @NonNull TextView emptyState, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.addPropertyButton = addPropertyButton;
    this.clearAllButton = clearAllButton;
    this.emptyState = emptyState;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCustomPropertiesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCustomPropertiesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so a given parent only supplies layout params. Attaching
    // happens separately below, so bind always receives the layout's own root and never the
    // parent, which LayoutInflater would return if it attached the view itself.
    View root = inflater.inflate(R.layout.fragment_custom_properties, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true; otherwise this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCustomPropertiesBinding bind(@NonNull View rootView) {
    // Each lookup stores its id so that the first missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.addPropertyButton;
      Button addPropertyButton = ViewBindings.findChildViewById(rootView, id);
      if (addPropertyButton == null) {
        break missingId;
      }

      id = R.id.clearAllButton;
      Button clearAllButton = ViewBindings.findChildViewById(rootView, id);
      if (clearAllButton == null) {
        break missingId;
      }

      id = R.id.emptyState;
      TextView emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      return new FragmentCustomPropertiesBinding((NestedScrollView) rootView, addPropertyButton,
          clearAllButton, emptyState, recyclerView);
    }
    // Only the first absent id in lookup order is reported. If both clearAllButton and
    // recyclerView are missing, the message names clearAllButton, in the package:type/entry form
    // that getResourceName returns, ending in id/clearAllButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
