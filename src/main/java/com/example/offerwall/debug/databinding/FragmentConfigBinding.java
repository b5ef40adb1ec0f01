/*
 * Binds the config tab layout, a NestedScrollView holding four TextViews and two MaterialButtons,
 * to typed fields. Either inflate overload loads the layout and delegates to bind, which looks up
 * all six children by id in order and constructs the binding only when every one is present. If
 * one is missing, bind throws NullPointerException with the resource name of the first id not
 * found.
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
import com.google.android.material.button.MaterialButton;

/** ViewBinding for {@link R.layout#fragment_config}. */
public final class FragmentConfigBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView configJson;

  @NonNull
  public final TextView configSource;

  @NonNull
  public final MaterialButton copyConfigButton;

  @NonNull
  public final MaterialButton copyRequestButton;

  @NonNull
  public final TextView requestJson;

  @NonNull
  public final TextView segmentName;

  /**
   * Private, so a binding exists only after bind has found all six views.
   */
  private FragmentConfigBinding(@NonNull NestedScrollView rootView, @NonNull TextView configJson,
      @NonNull TextView configSource, @NonNull MaterialButton copyConfigButton,
      @NonNull MaterialButton copyRequestButton, @NonNull TextView requestJson,
      @NonNull TextView segmentName) {
    this.rootView = rootView;
    this.configJson = configJson;
    this.configSource = configSource;
    this.copyConfigButton = copyConfigButton;
    this.copyRequestButton = copyRequestButton;
    this.requestJson = requestJson;
    this.segmentName = segmentName;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentConfigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false so the inflater returns the layout root; the view is added
    // manually afterwards, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_config, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentConfigBinding bind(@NonNull View rootView) {
    int id;
    // Each id is stored before its lookup, so a break leaves id naming the first missing view. For
    // example, a layout lacking both copyRequestButton and segmentName reports copyRequestButton.
    missingId: {
      id = R.id.configJson;
      TextView configJson = ViewBindings.findChildViewById(rootView, id);
      if (configJson == null) {
        break missingId;
      }

      id = R.id.configSource;
      TextView configSource = ViewBindings.findChildViewById(rootView, id);
      if (configSource == null) {
        break missingId;
      }

      id = R.id.copyConfigButton;
      MaterialButton copyConfigButton = ViewBindings.findChildViewById(rootView, id);
      if (copyConfigButton == null) {
        break missingId;
      }

      // The generic lookup result is cast at this assignment, so a view with this id that is not a
      // MaterialButton throws ClassCastException rather than the missing-view exception.
      id = R.id.copyRequestButton;
      MaterialButton copyRequestButton = ViewBindings.findChildViewById(rootView, id);
      if (copyRequestButton == null) {
        break missingId;
      }

      id = R.id.requestJson;
      TextView requestJson = ViewBindings.findChildViewById(rootView, id);
      if (requestJson == null) {
        break missingId;
      }

      id = R.id.segmentName;
      TextView segmentName = ViewBindings.findChildViewById(rootView, id);
      if (segmentName == null) {
        break missingId;
      }

      // The root cast runs only after all lookups succeed, so a root of another type throws
      // ClassCastException here.
      return new FragmentConfigBinding((NestedScrollView) rootView, configJson, configSource,
          copyConfigButton, copyRequestButton, requestJson, segmentName);
    }
    // Only a break leads here; the message uses the name of the last id set.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
