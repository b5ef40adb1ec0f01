/*
 * Binds the cache tab layout, a NestedScrollView holding six TextViews, a card, a Button and a
 * RecyclerView, to typed fields. Either inflate overload loads the layout and delegates to bind,
 * which finds all eight children by id and builds the binding only when none is missing. Otherwise
 * bind throws NullPointerException naming the first missing id.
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
import com.google.android.material.card.MaterialCardView;

/** ViewBinding for {@link R.layout#fragment_cache}. */
public final class FragmentCacheBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView cacheConfigAge;

  /**
   * The field is typed as MaterialCardView, so the view with this id must be that class or a
   * subclass, or bind fails with ClassCastException.
   */
  @NonNull
  public final MaterialCardView cacheConfigContainer;

  @NonNull
  public final TextView cacheConfigEmpty;

  @NonNull
  public final TextView cacheConfigSource;

  @NonNull
  public final TextView cacheConfigValue;

  /**
   * The field is typed as plain Button, so any Button subclass in the layout, including a
   * MaterialButton, satisfies it.
   */
  @NonNull
  public final Button cacheCopyButton;

  @NonNull
  public final TextView pendingEventsEmpty;

  /**
   * Only the view itself is bound; bind sets no adapter or layout manager, so the caller must
   * supply both before items can show.
   */
  @NonNull
  public final RecyclerView pendingEventsRecycler;

  private FragmentCacheBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView cacheConfigAge, @NonNull MaterialCardView cacheConfigContainer,
      @NonNull TextView cacheConfigEmpty, @NonNull TextView cacheConfigSource,
      @NonNull TextView cacheConfigValue, @NonNull Button cacheCopyButton,
      @NonNull TextView pendingEventsEmpty, @NonNull RecyclerView pendingEventsRecycler) {
    this.rootView = rootView;
    this.cacheConfigAge = cacheConfigAge;
    this.cacheConfigContainer = cacheConfigContainer;
    this.cacheConfigEmpty = cacheConfigEmpty;
    this.cacheConfigSource = cacheConfigSource;
    this.cacheConfigValue = cacheConfigValue;
    this.cacheCopyButton = cacheCopyButton;
    this.pendingEventsEmpty = pendingEventsEmpty;
    this.pendingEventsRecycler = pendingEventsRecycler;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCacheBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCacheBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so the inflater returns the layout root; attachToParent set to
    // true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_cache, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCacheBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in a fixed alphabetical order with id updated before each, so the exception
    // always names the earliest missing view in that order.
    missingId: {
      id = R.id.cacheConfigAge;
      TextView cacheConfigAge = ViewBindings.findChildViewById(rootView, id);
      if (cacheConfigAge == null) {
        break missingId;
      }

      id = R.id.cacheConfigContainer;
      MaterialCardView cacheConfigContainer = ViewBindings.findChildViewById(rootView, id);
      if (cacheConfigContainer == null) {
        break missingId;
      }

      id = R.id.cacheConfigEmpty;
      TextView cacheConfigEmpty = ViewBindings.findChildViewById(rootView, id);
      if (cacheConfigEmpty == null) {
        break missingId;
      }

      id = R.id.cacheConfigSource;
      TextView cacheConfigSource = ViewBindings.findChildViewById(rootView, id);
      if (cacheConfigSource == null) {
        break missingId;
      }

      id = R.id.cacheConfigValue;
      TextView cacheConfigValue = ViewBindings.findChildViewById(rootView, id);
      if (cacheConfigValue == null) {
        break missingId;
      }

      id = R.id.cacheCopyButton;
      Button cacheCopyButton = ViewBindings.findChildViewById(rootView, id);
      if (cacheCopyButton == null) {
        break missingId;
      }

      id = R.id.pendingEventsEmpty;
      TextView pendingEventsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (pendingEventsEmpty == null) {
        break missingId;
      }

      // The recycler is checked last, so if it is absent, every other view has already been found
      // and the message names this id.
      id = R.id.pendingEventsRecycler;
      RecyclerView pendingEventsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (pendingEventsRecycler == null) {
        break missingId;
      }

      // The root cast happens only after all eight lookups succeed, so a non-NestedScrollView root
      // throws ClassCastException here.
      return new FragmentCacheBinding((NestedScrollView) rootView, cacheConfigAge,
          cacheConfigContainer, cacheConfigEmpty, cacheConfigSource, cacheConfigValue,
          cacheCopyButton, pendingEventsEmpty, pendingEventsRecycler);
    }
    // Reached only by a break, with id left at the failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
