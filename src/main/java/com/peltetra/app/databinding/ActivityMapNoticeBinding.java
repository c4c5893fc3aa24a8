/*
 * Binds the two MaterialButtons of the activity_map_notice layout, btnBack and btnContinueDraw,
 * together with its ConstraintLayout root; inflate hands the inflated root to bind, which throws a
 * NullPointerException naming the first ID it cannot find.
 */
package com.peltetra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.peltetra.app.R;

public final class ActivityMapNoticeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnContinueDraw;

  private ActivityMapNoticeBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnBack, @NonNull MaterialButton btnContinueDraw) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnContinueDraw = btnContinueDraw;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMapNoticeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMapNoticeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that the layout root, not parent, is returned and passed to bind; a
    // true attachToParent with a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_map_notice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMapNoticeBinding bind(@NonNull View rootView) {
    // On a missing view, leaves the block with id holding that view's ID.
    int id;
    missingId: {
      id = R.id.btnBack;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnContinueDraw;
      MaterialButton btnContinueDraw = ViewBindings.findChildViewById(rootView, id);
      if (btnContinueDraw == null) {
        break missingId;
      }

      // Reached only when both buttons were found; fails with ClassCastException if the given root
      // is not a ConstraintLayout.
      return new ActivityMapNoticeBinding((ConstraintLayout) rootView, btnBack, btnContinueDraw);
    }
    // If btnBack is missing, id stays R.id.btnBack and btnContinueDraw is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
