/*
 * Binds the floating debug pill layout, whose root LinearLayout doubles as the pill card and holds
 * the logo image. Either inflate overload loads the layout and passes the root to bind, which
 * needs only the logo child and throws with its resource name if that child is absent.
 */
package com.example.offerwall.debug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.offerwall.debug.R;

/** ViewBinding for {@link R.layout#debug_pill_view}. */
public final class DebugPillViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout debugPillCard;

  @NonNull
  public final ImageView debugPillLogo;

  /**
   * bind passes the same object as rootView and debugPillCard, so both fields refer to one view.
   */
  private DebugPillViewBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout debugPillCard,
      @NonNull ImageView debugPillLogo) {
    this.rootView = rootView;
    this.debugPillCard = debugPillCard;
    this.debugPillLogo = debugPillLogo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DebugPillViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DebugPillViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false and the view is added by hand, so the returned root is always the
    // layout root; attachToParent set to true needs a non-null parent.
    View root = inflater.inflate(R.layout.debug_pill_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DebugPillViewBinding bind(@NonNull View rootView) {
    // The root view itself is the pill card.
    LinearLayout debugPillCard = (LinearLayout) rootView;

    int id;
    // The cast above runs first, so a root that is not a LinearLayout fails with
    // ClassCastException before the logo is searched for; the card needs no lookup because it is
    // the root.
    missingId: {
      id = R.id.debugPillLogo;
      ImageView debugPillLogo = ViewBindings.findChildViewById(rootView, id);
      if (debugPillLogo == null) {
        break missingId;
      }

      return new DebugPillViewBinding((LinearLayout) rootView, debugPillCard, debugPillLogo);
    }
    // Only a break gets here, with id still holding the logo id, which becomes the name in the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
