/*
 * Binds the antifraud tab layout, a NestedScrollView holding seven TextViews and two
 * MaterialButtons, to typed fields. Either inflate overload loads the layout and delegates to
 * bind, which resolves each child by id in a fixed order and constructs the binding only once all
 * nine are found. A missing view raises NullPointerException carrying the resource name of the
 * first one not found, so a broken layout fails when it is bound instead of at first use of a
 * field.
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

/** ViewBinding for {@link R.layout#fragment_antifraud}. */
public final class FragmentAntifraudBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView availabilityText;

  @NonNull
  public final TextView configuredText;

  @NonNull
  public final MaterialButton copySafetyConfigButton;

  @NonNull
  public final TextView debugInfoText;

  @NonNull
  public final TextView enabledText;

  @NonNull
  public final TextView safetyConfigJson;

  @NonNull
  public final TextView statusBadge;

  @NonNull
  public final MaterialButton testValidationButton;

  @NonNull
  public final TextView validationResultText;

  /**
   * Receives only views that bind has already found; the parameter order matches bind's lookup
   * order, which runs alphabetically by id.
   */
  private FragmentAntifraudBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView availabilityText, @NonNull TextView configuredText,
      @NonNull MaterialButton copySafetyConfigButton, @NonNull TextView debugInfoText,
      @NonNull TextView enabledText, @NonNull TextView safetyConfigJson,
      @NonNull TextView statusBadge, @NonNull MaterialButton testValidationButton,
      @NonNull TextView validationResultText) {
    this.rootView = rootView;
    this.availabilityText = availabilityText;
    this.configuredText = configuredText;
    this.copySafetyConfigButton = copySafetyConfigButton;
    this.debugInfoText = debugInfoText;
    this.enabledText = enabledText;
    this.safetyConfigJson = safetyConfigJson;
    this.statusBadge = statusBadge;
    this.testValidationButton = testValidationButton;
    this.validationResultText = validationResultText;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAntifraudBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means no layout params come from a container and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAntifraudBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so it always returns the layout root; the manual
    // addView below needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_antifraud, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAntifraudBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup writes its id first, so a break reports the first absent view in this order.
    // For example, if both statusBadge and validationResultText are absent, the message names
    // statusBadge because it is checked earlier.
    missingId: {
      id = R.id.availabilityText;
      TextView availabilityText = ViewBindings.findChildViewById(rootView, id);
      if (availabilityText == null) {
        break missingId;
      }

      id = R.id.configuredText;
      TextView configuredText = ViewBindings.findChildViewById(rootView, id);
      if (configuredText == null) {
        break missingId;
      }

      id = R.id.copySafetyConfigButton;
      // The generic result of findChildViewById is cast at this assignment, so a view with this id
      // that is not a MaterialButton throws ClassCastException here instead of the missing-view
      // exception.
      MaterialButton copySafetyConfigButton = ViewBindings.findChildViewById(rootView, id);
      if (copySafetyConfigButton == null) {
        break missingId;
      }

      id = R.id.debugInfoText;
      TextView debugInfoText = ViewBindings.findChildViewById(rootView, id);
      if (debugInfoText == null) {
        break missingId;
      }

      id = R.id.enabledText;
      TextView enabledText = ViewBindings.findChildViewById(rootView, id);
      if (enabledText == null) {
        break missingId;
      }

      id = R.id.safetyConfigJson;
      TextView safetyConfigJson = ViewBindings.findChildViewById(rootView, id);
      if (safetyConfigJson == null) {
        break missingId;
      }

      id = R.id.statusBadge;
      TextView statusBadge = ViewBindings.findChildViewById(rootView, id);
      if (statusBadge == null) {
        break missingId;
      }

      id = R.id.testValidationButton;
      MaterialButton testValidationButton = ViewBindings.findChildViewById(rootView, id);
      if (testValidationButton == null) {
        break missingId;
      }

      id = R.id.validationResultText;
      TextView validationResultText = ViewBindings.findChildViewById(rootView, id);
      if (validationResultText == null) {
        break missingId;
      }

      // The root is cast only after every child is found, so a root of the wrong type throws
      // ClassCastException here.
      return new FragmentAntifraudBinding((NestedScrollView) rootView, availabilityText,
          configuredText, copySafetyConfigButton, debugInfoText, enabledText, safetyConfigJson,
          statusBadge, testValidationButton, validationResultText);
    }
    // Only a break reaches this point, and id then holds the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
