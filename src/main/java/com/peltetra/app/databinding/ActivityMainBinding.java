/*
 * Binds the views of the activity_main layout to typed final fields so callers can reach them
 * without their own findViewById calls. Construction goes one way: an inflate overload inflates
 * the layout and hands its root to bind. bind looks up each required child by ID in a fixed order
 * and calls the private constructor only when all of them were found. A missing child ends the
 * lookups early and becomes a NullPointerException naming that ID, so a binding object never holds
 * a null view. getRoot returns the same ConstraintLayout that bind was given.
 */
package com.peltetra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.peltetra.app.R;

/**
 * All fields are final and assigned once by the private constructor, so a binding stays tied to
 * the single view tree passed to bind.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnMenu;

  @NonNull
  public final MaterialCardView cardHistory;

  @NonNull
  public final MaterialCardView cardStartFreeSampling;

  @NonNull
  public final MaterialCardView cardStartKmzSampling;

  @NonNull
  public final MaterialCardView cardStartNoGridSampling;

  @NonNull
  public final ConstraintLayout headerBar;

  @NonNull
  public final ImageView ivBtIcon;

  @NonNull
  public final ImageView ivGpsIcon;

  @NonNull
  public final ImageView ivIconBtn1;

  @NonNull
  public final ImageView ivIconBtn2;

  @NonNull
  public final ImageView ivIconBtn3;

  @NonNull
  public final ImageView ivIconBtn4;

  @NonNull
  public final LinearLayout layoutButtons;

  @NonNull
  public final LinearLayout layoutLogo;

  @NonNull
  public final TextView tvBatteryStatus;

  /**
   * Typed as plain View, so a view of any class under the vOverlay ID passes the lookup; every
   * other field needs its exact declared type or a subclass.
   */
  @NonNull
  public final View vOverlay;

  /**
   * Private, so instances exist only through bind, which calls it after every lookup returned a
   * non-null view.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnMenu,
      @NonNull MaterialCardView cardHistory, @NonNull MaterialCardView cardStartFreeSampling,
      @NonNull MaterialCardView cardStartKmzSampling,
      @NonNull MaterialCardView cardStartNoGridSampling, @NonNull ConstraintLayout headerBar,
      @NonNull ImageView ivBtIcon, @NonNull ImageView ivGpsIcon, @NonNull ImageView ivIconBtn1,
      @NonNull ImageView ivIconBtn2, @NonNull ImageView ivIconBtn3, @NonNull ImageView ivIconBtn4,
      @NonNull LinearLayout layoutButtons, @NonNull LinearLayout layoutLogo,
      @NonNull TextView tvBatteryStatus, @NonNull View vOverlay) {
    this.rootView = rootView;
    this.btnMenu = btnMenu;
    this.cardHistory = cardHistory;
    this.cardStartFreeSampling = cardStartFreeSampling;
    this.cardStartKmzSampling = cardStartKmzSampling;
    this.cardStartNoGridSampling = cardStartNoGridSampling;
    this.headerBar = headerBar;
    this.ivBtIcon = ivBtIcon;
    this.ivGpsIcon = ivGpsIcon;
    this.ivIconBtn1 = ivIconBtn1;
    this.ivIconBtn2 = ivIconBtn2;
    this.ivIconBtn3 = ivIconBtn3;
    this.ivIconBtn4 = ivIconBtn4;
    this.layoutButtons = layoutButtons;
    this.layoutLogo = layoutLogo;
    this.tvBatteryStatus = tvBatteryStatus;
    this.vOverlay = vOverlay;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and does not attach, so layout_* attributes on the layout's root are not
    // resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false even when attaching is wanted, because LayoutInflater
    // would otherwise return the parent instead of the inflated root, and bind needs the root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Precondition: when attachToParent is true, parent must be non-null, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // On a missing view, leaves the block with id holding that view's ID.
    int id;
    // The success path returns from inside the block, so the code after it runs only when a break
    // signalled a missing view.
    missingId: {
      id = R.id.btnMenu;
      // The generic result is cast to ImageButton at this assignment, so a view of another class
      // under this ID throws ClassCastException here rather than the missing-view exception below.
      ImageButton btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.cardHistory;
      MaterialCardView cardHistory = ViewBindings.findChildViewById(rootView, id);
      if (cardHistory == null) {
        break missingId;
      }

      id = R.id.cardStartFreeSampling;
      MaterialCardView cardStartFreeSampling = ViewBindings.findChildViewById(rootView, id);
      if (cardStartFreeSampling == null) {
        break missingId;
      }

      id = R.id.cardStartKmzSampling;
      MaterialCardView cardStartKmzSampling = ViewBindings.findChildViewById(rootView, id);
      if (cardStartKmzSampling == null) {
        break missingId;
      }

      id = R.id.cardStartNoGridSampling;
      MaterialCardView cardStartNoGridSampling = ViewBindings.findChildViewById(rootView, id);
      if (cardStartNoGridSampling == null) {
        break missingId;
      }

      id = R.id.headerBar;
      ConstraintLayout headerBar = ViewBindings.findChildViewById(rootView, id);
      if (headerBar == null) {
        break missingId;
      }

      id = R.id.ivBtIcon;
      ImageView ivBtIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivBtIcon == null) {
        break missingId;
      }

      id = R.id.ivGpsIcon;
      ImageView ivGpsIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivGpsIcon == null) {
        break missingId;
      }

      id = R.id.ivIconBtn1;
      ImageView ivIconBtn1 = ViewBindings.findChildViewById(rootView, id);
      if (ivIconBtn1 == null) {
        break missingId;
      }

      id = R.id.ivIconBtn2;
      ImageView ivIconBtn2 = ViewBindings.findChildViewById(rootView, id);
      if (ivIconBtn2 == null) {
        break missingId;
      }

      id = R.id.ivIconBtn3;
      ImageView ivIconBtn3 = ViewBindings.findChildViewById(rootView, id);
      if (ivIconBtn3 == null) {
        break missingId;
      }

      id = R.id.ivIconBtn4;
      ImageView ivIconBtn4 = ViewBindings.findChildViewById(rootView, id);
      if (ivIconBtn4 == null) {
        break missingId;
      }

      id = R.id.layoutButtons;
      LinearLayout layoutButtons = ViewBindings.findChildViewById(rootView, id);
      if (layoutButtons == null) {
        break missingId;
      }

      id = R.id.layoutLogo;
      LinearLayout layoutLogo = ViewBindings.findChildViewById(rootView, id);
      if (layoutLogo == null) {
        break missingId;
      }

      id = R.id.tvBatteryStatus;
      TextView tvBatteryStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvBatteryStatus == null) {
        break missingId;
      }

      id = R.id.vOverlay;
      View vOverlay = ViewBindings.findChildViewById(rootView, id);
      if (vOverlay == null) {
        break missingId;
      }

      // The root itself is cast here, so bind also requires that the view passed in be a
      // ConstraintLayout.
      return new ActivityMainBinding((ConstraintLayout) rootView, btnMenu, cardHistory,
          cardStartFreeSampling, cardStartKmzSampling, cardStartNoGridSampling, headerBar, ivBtIcon,
          ivGpsIcon, ivIconBtn1, ivIconBtn2, ivIconBtn3, ivIconBtn4, layoutButtons, layoutLogo,
          tvBatteryStatus, vOverlay);
    }
    // Example: if every view up to ivGpsIcon is present but ivIconBtn1 is absent, id still holds
    // R.id.ivIconBtn1, and getResourceName turns it into its package:id/ivIconBtn1 name for the
    // message. Only the first missing ID in lookup order is reported; later views are never
    // searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
