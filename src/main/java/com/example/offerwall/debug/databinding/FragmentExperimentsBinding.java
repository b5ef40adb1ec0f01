/*
 * Binds the fragment_experiments layout to a holder of sixteen views plus the root: a card with
 * four TextViews, a RadioGroup with two RadioButtons, two MaterialButtons with their toggle group
 * and a LinearLayout, further TextViews, and a RecyclerView. inflate builds the view tree from the
 * layout and hands its root to bind. bind fetches every view by id in a fixed order, and the
 * holder is built only when all sixteen are found. Each view is fetched independently, so bind
 * does not check how the views are nested.
 */
package com.example.offerwall.debug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.offerwall.debug.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;

public final class FragmentExperimentsBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialCardView abTestCard;

  @NonNull
  public final TextView abTestGroup;

  @NonNull
  public final TextView abTestHeader;

  @NonNull
  public final TextView abTestId;

  @NonNull
  public final TextView abTestName;

  /**
   * Fetched separately from backendAssignmentOption and manualAssignmentOption; bind does not
   * check that those buttons sit inside this group.
   */
  @NonNull
  public final RadioGroup assignmentModeGroup;

  @NonNull
  public final RadioButton backendAssignmentOption;

  @NonNull
  public final TextView emptyState;

  @NonNull
  public final TextView experimentsTitle;

  @NonNull
  public final RadioButton manualAssignmentOption;

  /**
   * manualGroupButtonA, manualGroupButtonB and manualGroupToggle are three separate lookups, and
   * their nesting is not checked.
   */
  @NonNull
  public final MaterialButton manualGroupButtonA;

  @NonNull
  public final MaterialButton manualGroupButtonB;

  @NonNull
  public final LinearLayout manualGroupContainer;

  @NonNull
  public final MaterialButtonToggleGroup manualGroupToggle;

  @NonNull
  public final TextView manualOverrideHint;

  @NonNull
  public final RecyclerView recyclerView;

  private FragmentExperimentsBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialCardView abTestCard, @NonNull TextView abTestGroup,
      @NonNull TextView abTestHeader, @NonNull TextView abTestId, @NonNull TextView abTestName,
      @NonNull RadioGroup assignmentModeGroup, @NonNull RadioButton backendAssignmentOption,
      @NonNull TextView emptyState, @NonNull TextView experimentsTitle,
      @NonNull RadioButton manualAssignmentOption, @NonNull MaterialButton manualGroupButtonA,
      @NonNull MaterialButton manualGroupButtonB, @NonNull LinearLayout manualGroupContainer,
      @NonNull MaterialButtonToggleGroup manualGroupToggle, @NonNull TextView manualOverrideHint,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.abTestCard = abTestCard;
    this.abTestGroup = abTestGroup;
    this.abTestHeader = abTestHeader;
    this.abTestId = abTestId;
    this.abTestName = abTestName;
    this.assignmentModeGroup = assignmentModeGroup;
    this.backendAssignmentOption = backendAssignmentOption;
    this.emptyState = emptyState;
    this.experimentsTitle = experimentsTitle;
    this.manualAssignmentOption = manualAssignmentOption;
    this.manualGroupButtonA = manualGroupButtonA;
    this.manualGroupButtonB = manualGroupButtonB;
    this.manualGroupContainer = manualGroupContainer;
    this.manualGroupToggle = manualGroupToggle;
    this.manualOverrideHint = manualOverrideHint;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentExperimentsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and attachToParent false, so the root gets no container layout params
    // and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentExperimentsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view the layout's root even when a
    // parent is passed. bind depends on that, since it searches below this view and casts it to
    // NestedScrollView.
    View root = inflater.inflate(R.layout.fragment_experiments, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentExperimentsBinding bind(@NonNull View rootView) {
    // Each lookup stores its id so that the first missing view can be reported by name.
    int id;
    // Every break comes after an assignment to id, and Java's definite-assignment rule needs that
    // for the read after this block. A lookup added here must set id before its break, and the
    // throw below runs only after a break, because the normal path returns inside the block.
    missingId: {
      id = R.id.abTestCard;
      // The local variable's type fixes the generic result, so a view with this id that is not a
      // MaterialCardView throws ClassCastException here instead of returning null.
      MaterialCardView abTestCard = ViewBindings.findChildViewById(rootView, id);
      if (abTestCard == null) {
        break missingId;
      }

      id = R.id.abTestGroup;
      TextView abTestGroup = ViewBindings.findChildViewById(rootView, id);
      if (abTestGroup == null) {
        break missingId;
      }

      id = R.id.abTestHeader;
      TextView abTestHeader = ViewBindings.findChildViewById(rootView, id);
      if (abTestHeader == null) {
        break missingId;
      }

      id = R.id.abTestId;
      TextView abTestId = ViewBindings.findChildViewById(rootView, id);
      if (abTestId == null) {
        break missingId;
      }

      id = R.id.abTestName;
      TextView abTestName = ViewBindings.findChildViewById(rootView, id);
      if (abTestName == null) {
        break missingId;
      }

      id = R.id.assignmentModeGroup;
      RadioGroup assignmentModeGroup = ViewBindings.findChildViewById(rootView, id);
      if (assignmentModeGroup == null) {
        break missingId;
      }

      id = R.id.backendAssignmentOption;
      RadioButton backendAssignmentOption = ViewBindings.findChildViewById(rootView, id);
      if (backendAssignmentOption == null) {
        break missingId;
      }

      id = R.id.emptyState;
      TextView emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.experimentsTitle;
      TextView experimentsTitle = ViewBindings.findChildViewById(rootView, id);
      if (experimentsTitle == null) {
        break missingId;
      }

      id = R.id.manualAssignmentOption;
      RadioButton manualAssignmentOption = ViewBindings.findChildViewById(rootView, id);
      if (manualAssignmentOption == null) {
        break missingId;
      }

      id = R.id.manualGroupButtonA;
      MaterialButton manualGroupButtonA = ViewBindings.findChildViewById(rootView, id);
      if (manualGroupButtonA == null) {
        break missingId;
      }

      id = R.id.manualGroupButtonB;
      MaterialButton manualGroupButtonB = ViewBindings.findChildViewById(rootView, id);
      if (manualGroupButtonB == null) {
        break missingId;
      }

      id = R.id.manualGroupContainer;
      LinearLayout manualGroupContainer = ViewBindings.findChildViewById(rootView, id);
      if (manualGroupContainer == null) {
        break missingId;
      }

      id = R.id.manualGroupToggle;
      MaterialButtonToggleGroup manualGroupToggle = ViewBindings.findChildViewById(rootView, id);
      if (manualGroupToggle == null) {
        break missingId;
      }

      id = R.id.manualOverrideHint;
      TextView manualOverrideHint = ViewBindings.findChildViewById(rootView, id);
      if (manualOverrideHint == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The arguments must follow the constructor's parameter order. Seven of them are TextViews,
      // so swapping two of those, such as abTestId and abTestName, would still compile but fill
      // the wrong fields.
      return new FragmentExperimentsBinding((NestedScrollView) rootView, abTestCard, abTestGroup,
          abTestHeader, abTestId, abTestName, assignmentModeGroup, backendAssignmentOption,
          emptyState, experimentsTitle, manualAssignmentOption, manualGroupButtonA,
          manualGroupButtonB, manualGroupContainer, manualGroupToggle, manualOverrideHint,
          recyclerView);
    }
    // For example, if only manualGroupToggle is absent, the first thirteen lookups pass, the
    // fourteenth breaks, and the message ends in id/manualGroupToggle. manualOverrideHint and
    // recyclerView are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
