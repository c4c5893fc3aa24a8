/*
 * Binds the views of the activity_map_draw layout, an osmdroid MapView plus buttons, a header, a
 * bottom card and an area TextView, to typed final fields. inflate inflates the layout and passes
 * its root to bind. bind checks ten child IDs in order and builds the binding only when every one
 * is found; otherwise it throws a NullPointerException naming the first missing ID. getRoot
 * returns the ConstraintLayout that bind received.
 */
package com.peltetra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.peltetra.app.R;

import org.osmdroid.views.MapView;

/**
 * Instances only hold view references; the private constructor is reached solely from bind after
 * all lookups succeed.
 */
public final class ActivityMapDrawBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bottomCard;

  @NonNull
  public final MaterialButton btnClearMap;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final MaterialButton btnConfirmPolygon;

  @NonNull
  public final MaterialButton btnDeleteVertex;

  @NonNull
  public final MaterialButton btnToggleEditMode;

  @NonNull
  public final MaterialButton btnUndoPoint;

  @NonNull
  public final ConstraintLayout headerBar;

  /**
   * Typed as the osmdroid MapView, so the view under this ID must be that class or a subclass for
   * the assignment in bind to pass its cast.
   */
  @NonNull
  public final MapView mapView;

  @NonNull
  public final TextView tvAreaCalculated;

  private ActivityMapDrawBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bottomCard, @NonNull MaterialButton btnClearMap,
      @NonNull ImageButton btnClose, @NonNull MaterialButton btnConfirmPolygon,
      @NonNull MaterialButton btnDeleteVertex, @NonNull MaterialButton btnToggleEditMode,
      @NonNull MaterialButton btnUndoPoint, @NonNull ConstraintLayout headerBar,
      @NonNull MapView mapView, @NonNull TextView tvAreaCalculated) {
    this.rootView = rootView;
    this.bottomCard = bottomCard;
    this.btnClearMap = btnClearMap;
    this.btnClose = btnClose;
    this.btnConfirmPolygon = btnConfirmPolygon;
    this.btnDeleteVertex = btnDeleteVertex;
    this.btnToggleEditMode = btnToggleEditMode;
    this.btnUndoPoint = btnUndoPoint;
    this.headerBar = headerBar;
    this.mapView = mapView;
    this.tvAreaCalculated = tvAreaCalculated;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMapDrawBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and does not attach, so the root's layout_* attributes are not applied
    // against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMapDrawBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is always false at the inflater so the returned view is the layout root,
    // which bind needs; attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_map_draw, parent, false);
    if (attachToParent) {
      // Throws if attachToParent is true while parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMapDrawBinding bind(@NonNull View rootView) {
    // On a missing view, leaves the block with id holding that view's ID.
    int id;
    // Code after this block runs only after a break, since the full-success path returns inside
    // it.
    missingId: {
      id = R.id.bottomCard;
      LinearLayout bottomCard = ViewBindings.findChildViewById(rootView, id);
      if (bottomCard == null) {
        break missingId;
      }

      id = R.id.btnClearMap;
      MaterialButton btnClearMap = ViewBindings.findChildViewById(rootView, id);
      if (btnClearMap == null) {
        break missingId;
      }

      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnConfirmPolygon;
      MaterialButton btnConfirmPolygon = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmPolygon == null) {
        break missingId;
      }

      id = R.id.btnDeleteVertex;
      MaterialButton btnDeleteVertex = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteVertex == null) {
        break missingId;
      }

      id = R.id.btnToggleEditMode;
      MaterialButton btnToggleEditMode = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleEditMode == null) {
        break missingId;
      }

      id = R.id.btnUndoPoint;
      MaterialButton btnUndoPoint = ViewBindings.findChildViewById(rootView, id);
      if (btnUndoPoint == null) {
        break missingId;
      }

      id = R.id.headerBar;
      ConstraintLayout headerBar = ViewBindings.findChildViewById(rootView, id);
      if (headerBar == null) {
        break missingId;
      }

      id = R.id.mapView;
      // A view under this ID whose class is not MapView fails with ClassCastException at this
      // assignment, not with the missing-view exception.
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.tvAreaCalculated;
      TextView tvAreaCalculated = ViewBindings.findChildViewById(rootView, id);
      if (tvAreaCalculated == null) {
        break missingId;
      }

      // The cast means the view passed to bind must itself be a ConstraintLayout.
      return new ActivityMapDrawBinding((ConstraintLayout) rootView, bottomCard, btnClearMap,
          btnClose, btnConfirmPolygon, btnDeleteVertex, btnToggleEditMode, btnUndoPoint, headerBar,
          mapView, tvAreaCalculated);
    }
    // Example: with bottomCard and btnClearMap present but btnClose absent, id is R.id.btnClose
    // here and the message ends with its package:id/btnClose resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
