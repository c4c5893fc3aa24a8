/*
 * Gives typed access to nine views of the activity_finger_path_draw layout: a map, a plain overlay
 * view, a header bar with a close button, instruction and status texts, and a bottom bar with
 * redraw and confirm buttons. inflate inflates the layout and hands its root to bind. bind looks
 * up each view by id in order and throws on the first absent one; otherwise it builds a fixed
 * holder whose getRoot returns that root.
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

public final class ActivityFingerPathDrawBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final MaterialButton btnConfirmPath;

  @NonNull
  public final MaterialButton btnRedraw;

  /**
   * Typed only as View, so code that needs a specific overlay class must cast it itself. bind
   * checks only that a view with this id exists.
   */
  @NonNull
  public final View drawOverlayView;

  @NonNull
  public final ConstraintLayout headerBar;

  @NonNull
  public final MapView mapView;

  @NonNull
  public final TextView tvInstruction;

  @NonNull
  public final TextView tvStatus;

  /**
   * Reached only from bind, after every lookup has succeeded, so none of these references is null.
   */
  private ActivityFingerPathDrawBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bottomBar, @NonNull ImageButton btnClose,
      @NonNull MaterialButton btnConfirmPath, @NonNull MaterialButton btnRedraw,
      @NonNull View drawOverlayView, @NonNull ConstraintLayout headerBar, @NonNull MapView mapView,
      @NonNull TextView tvInstruction, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnClose = btnClose;
    this.btnConfirmPath = btnConfirmPath;
    this.btnRedraw = btnRedraw;
    this.drawOverlayView = drawOverlayView;
    this.headerBar = headerBar;
    this.mapView = mapView;
    this.tvInstruction = tvInstruction;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Always the view given to bind, already cast to ConstraintLayout there.
    return rootView;
  }

  @NonNull
  public static ActivityFingerPathDrawBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFingerPathDrawBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never requested from the inflater, so this call returns the layout root, which
    // bind needs. If attachToParent is true and parent is null, addView below throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.activity_finger_path_draw, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFingerPathDrawBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Any null lookup breaks to the throw after the block, and id then holds the id of that
    // lookup. For example, if btnRedraw is absent, the first three lookups pass and the message
    // ends in id/btnRedraw.
    missingId: {
      id = R.id.bottomBar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnConfirmPath;
      MaterialButton btnConfirmPath = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmPath == null) {
        break missingId;
      }

      id = R.id.btnRedraw;
      MaterialButton btnRedraw = ViewBindings.findChildViewById(rootView, id);
      if (btnRedraw == null) {
        break missingId;
      }

      id = R.id.drawOverlayView;
      // The overlay is found by id only; any subclass of View with this id is accepted.
      View drawOverlayView = ViewBindings.findChildViewById(rootView, id);
      if (drawOverlayView == null) {
        break missingId;
      }

      id = R.id.headerBar;
      ConstraintLayout headerBar = ViewBindings.findChildViewById(rootView, id);
      if (headerBar == null) {
        break missingId;
      }

      id = R.id.mapView;
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.tvInstruction;
      TextView tvInstruction = ViewBindings.findChildViewById(rootView, id);
      if (tvInstruction == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // The root cast requires the layout's top element to be a ConstraintLayout. The argument
      // order must follow the constructor, because the two MaterialButtons and the two TextViews
      // could be swapped without a compile error.
      return new ActivityFingerPathDrawBinding((ConstraintLayout) rootView, bottomBar, btnClose,
          btnConfirmPath, btnRedraw, drawOverlayView, headerBar, mapView, tvInstruction, tvStatus);
    }
    // Resource name of the failing id, used only to build the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
