/*
 * Binds the views of one calibration profile list item to typed final fields for whatever
 * populates the item. Both inflate overloads route through bind, which looks up each required
 * child by id in order. It stops at the first absent id and throws a NullPointerException naming
 * that resource; otherwise it constructs the binding with the root cast to LinearLayout.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peltetra.app.R;

/**
 * The constructor is private, so bind is the only way to obtain an instance, and every field it
 * sets is non-null.
 */
public final class ItemCalibrationProfileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnDeleteProfile;

  @NonNull
  public final ImageButton btnEditProfile;

  /**
   * Bound as its own field so callers can show or hide the edit and delete buttons together
   * through their container.
   */
  @NonNull
  public final LinearLayout layoutActionButtons;

  @NonNull
  public final TextView tvActiveBadge;

  @NonNull
  public final TextView tvFormula;

  @NonNull
  public final TextView tvProfileName;

  @NonNull
  public final TextView tvUsageDescription;

  /**
   * Stores references without validation; bind guarantees that each one was found before this
   * runs.
   */
  private ItemCalibrationProfileBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnDeleteProfile, @NonNull ImageButton btnEditProfile,
      @NonNull LinearLayout layoutActionButtons, @NonNull TextView tvActiveBadge,
      @NonNull TextView tvFormula, @NonNull TextView tvProfileName,
      @NonNull TextView tvUsageDescription) {
    this.rootView = rootView;
    this.btnDeleteProfile = btnDeleteProfile;
    this.btnEditProfile = btnEditProfile;
    this.layoutActionButtons = layoutActionButtons;
    this.tvActiveBadge = tvActiveBadge;
    this.tvFormula = tvFormula;
    this.tvProfileName = tvProfileName;
    this.tvUsageDescription = tvUsageDescription;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCalibrationProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's XML layout params are not resolved against a
    // container; list adapters normally use the three-argument form with the parent and false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCalibrationProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always false here and done manually below, so the returned view is the item
    // root that bind needs.
    View root = inflater.inflate(R.layout.item_calibration_profile, parent, false);
    if (attachToParent) {
      // Passing attachToParent true with a null parent throws a NullPointerException at this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCalibrationProfileBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.btnDeleteProfile;
      ImageButton btnDeleteProfile = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteProfile == null) {
        break missingId;
      }

      id = R.id.btnEditProfile;
      ImageButton btnEditProfile = ViewBindings.findChildViewById(rootView, id);
      if (btnEditProfile == null) {
        break missingId;
      }

      id = R.id.layoutActionButtons;
      LinearLayout layoutActionButtons = ViewBindings.findChildViewById(rootView, id);
      if (layoutActionButtons == null) {
        break missingId;
      }

      id = R.id.tvActiveBadge;
      TextView tvActiveBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvActiveBadge == null) {
        break missingId;
      }

      id = R.id.tvFormula;
      TextView tvFormula = ViewBindings.findChildViewById(rootView, id);
      if (tvFormula == null) {
        break missingId;
      }

      id = R.id.tvProfileName;
      TextView tvProfileName = ViewBindings.findChildViewById(rootView, id);
      if (tvProfileName == null) {
        break missingId;
      }

      id = R.id.tvUsageDescription;
      TextView tvUsageDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvUsageDescription == null) {
        break missingId;
      }

      // The cast assumes the root passed to bind is this layout's LinearLayout; any other root
      // type throws ClassCastException.
      return new ItemCalibrationProfileBinding((LinearLayout) rootView, btnDeleteProfile,
          btnEditProfile, layoutActionButtons, tvActiveBadge, tvFormula, tvProfileName,
          tvUsageDescription);
    }
    // For example, a missing tvFormula leaves id as R.id.tvFormula, and its full resource name
    // becomes the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
