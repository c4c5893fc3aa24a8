/*
 * Binds the twenty child views of the activity_polygon_free_sampling layout, among them an
 * osmdroid MapView, several buttons and layouts, and a set of TextViews, to typed final fields.
 * inflate produces the layout root and passes it to bind, which looks up each ID in a fixed order.
 * It reaches the private constructor only when all lookups are non-null. The first absent ID stops
 * the lookups and becomes a NullPointerException naming it, so a built binding never holds a null
 * field. getRoot returns the ConstraintLayout bind was given.
 */
package com.peltetra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
 * Every field is final and set once by the private constructor, so a binding stays tied to the
 * view tree handed to bind.
 */
public final class ActivityPolygonFreeSamplingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bottomMetricsCard;

  @NonNull
  public final LinearLayout bottomNavigation;

  @NonNull
  public final MaterialButton btnAnimalStay;

  @NonNull
  public final ImageButton btnBtStatus;

  @NonNull
  public final MaterialButton btnCenterLot;

  /**
   * Declared as LinearLayout, not a button class, so the cast in bind requires the view under this
   * ID to be a LinearLayout.
   */
  @NonNull
  public final LinearLayout btnExportExcel;

  @NonNull
  public final LinearLayout btnForraje360;

  @NonNull
  public final ImageButton btnMenu;

  @NonNull
  public final ConstraintLayout headerBar;

  /**
   * layoutCompassDial and layoutCornerBadge are both FrameLayouts; a view of a different class
   * under either ID fails the cast in bind.
   */
  @NonNull
  public final FrameLayout layoutCompassDial;

  @NonNull
  public final FrameLayout layoutCornerBadge;

  @NonNull
  public final LinearLayout layoutLogo;

  @NonNull
  public final MapView mapView;

  /**
   * This and the TextView fields below are only held here; nothing in this class sets their text.
   */
  @NonNull
  public final TextView tvAvailabilityKgMsHa;

  @NonNull
  public final TextView tvEstablishmentName;

  @NonNull
  public final TextView tvLotName;

  @NonNull
  public final TextView tvLotPolygonHectares;

  @NonNull
  public final TextView tvMeasurementCounter;

  @NonNull
  public final TextView tvTotalOfferKgMs;

  @NonNull
  public final TextView tvWalkedDistance;

  private ActivityPolygonFreeSamplingBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bottomMetricsCard, @NonNull LinearLayout bottomNavigation,
      @NonNull MaterialButton btnAnimalStay, @NonNull ImageButton btnBtStatus,
      @NonNull MaterialButton btnCenterLot, @NonNull LinearLayout btnExportExcel,
      @NonNull LinearLayout btnForraje360, @NonNull ImageButton btnMenu,
      @NonNull ConstraintLayout headerBar, @NonNull FrameLayout layoutCompassDial,
      @NonNull FrameLayout layoutCornerBadge, @NonNull LinearLayout layoutLogo,
      @NonNull MapView mapView, @NonNull TextView tvAvailabilityKgMsHa,
      @NonNull TextView tvEstablishmentName, @NonNull TextView tvLotName,
      @NonNull TextView tvLotPolygonHectares, @NonNull TextView tvMeasurementCounter,
      @NonNull TextView tvTotalOfferKgMs, @NonNull TextView tvWalkedDistance) {
    this.rootView = rootView;
    this.bottomMetricsCard = bottomMetricsCard;
    this.bottomNavigation = bottomNavigation;
    this.btnAnimalStay = btnAnimalStay;
    this.btnBtStatus = btnBtStatus;
    this.btnCenterLot = btnCenterLot;
    this.btnExportExcel = btnExportExcel;
    this.btnForraje360 = btnForraje360;
    this.btnMenu = btnMenu;
    this.headerBar = headerBar;
    this.layoutCompassDial = layoutCompassDial;
    this.layoutCornerBadge = layoutCornerBadge;
    this.layoutLogo = layoutLogo;
    this.mapView = mapView;
    this.tvAvailabilityKgMsHa = tvAvailabilityKgMsHa;
    this.tvEstablishmentName = tvEstablishmentName;
    this.tvLotName = tvLotName;
    this.tvLotPolygonHectares = tvLotPolygonHectares;
    this.tvMeasurementCounter = tvMeasurementCounter;
    this.tvTotalOfferKgMs = tvTotalOfferKgMs;
    this.tvWalkedDistance = tvWalkedDistance;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPolygonFreeSamplingBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach, so the root's layout_* attributes are not resolved against a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPolygonFreeSamplingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the returned view is the layout root that bind needs; attaching is
    // done afterwards by hand.
    View root = inflater.inflate(R.layout.activity_polygon_free_sampling, parent, false);
    // Requires a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPolygonFreeSamplingBinding bind(@NonNull View rootView) {
    // On a missing view, leaves the block with id holding that view's ID.
    int id;
    // Checks the twenty IDs one after another in declaration order; each null check either
    // continues or leaves the labeled block at once, so later IDs are not searched after a miss.
    missingId: {
      id = R.id.bottomMetricsCard;
      LinearLayout bottomMetricsCard = ViewBindings.findChildViewById(rootView, id);
      if (bottomMetricsCard == null) {
        break missingId;
      }

      id = R.id.bottomNavigation;
      LinearLayout bottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigation == null) {
        break missingId;
      }

      id = R.id.btnAnimalStay;
      MaterialButton btnAnimalStay = ViewBindings.findChildViewById(rootView, id);
      if (btnAnimalStay == null) {
        break missingId;
      }

      id = R.id.btnBtStatus;
      ImageButton btnBtStatus = ViewBindings.findChildViewById(rootView, id);
      if (btnBtStatus == null) {
        break missingId;
      }

      id = R.id.btnCenterLot;
      MaterialButton btnCenterLot = ViewBindings.findChildViewById(rootView, id);
      if (btnCenterLot == null) {
        break missingId;
      }

      id = R.id.btnExportExcel;
      LinearLayout btnExportExcel = ViewBindings.findChildViewById(rootView, id);
      if (btnExportExcel == null) {
        break missingId;
      }

      id = R.id.btnForraje360;
      LinearLayout btnForraje360 = ViewBindings.findChildViewById(rootView, id);
      if (btnForraje360 == null) {
        break missingId;
      }

      id = R.id.btnMenu;
      ImageButton btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.headerBar;
      ConstraintLayout headerBar = ViewBindings.findChildViewById(rootView, id);
      if (headerBar == null) {
        break missingId;
      }

      id = R.id.layoutCompassDial;
      FrameLayout layoutCompassDial = ViewBindings.findChildViewById(rootView, id);
      if (layoutCompassDial == null) {
        break missingId;
      }

      id = R.id.layoutCornerBadge;
      FrameLayout layoutCornerBadge = ViewBindings.findChildViewById(rootView, id);
      if (layoutCornerBadge == null) {
        break missingId;
      }

      id = R.id.layoutLogo;
      LinearLayout layoutLogo = ViewBindings.findChildViewById(rootView, id);
      if (layoutLogo == null) {
        break missingId;
      }

      id = R.id.mapView;
      // A view under this ID that is not an osmdroid MapView throws ClassCastException at this
      // assignment instead of the missing-view exception.
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.tvAvailabilityKgMsHa;
      TextView tvAvailabilityKgMsHa = ViewBindings.findChildViewById(rootView, id);
      if (tvAvailabilityKgMsHa == null) {
        break missingId;
      }

      id = R.id.tvEstablishmentName;
      TextView tvEstablishmentName = ViewBindings.findChildViewById(rootView, id);
      if (tvEstablishmentName == null) {
        break missingId;
      }

      id = R.id.tvLotName;
      TextView tvLotName = ViewBindings.findChildViewById(rootView, id);
      if (tvLotName == null) {
        break missingId;
      }

      id = R.id.tvLotPolygonHectares;
      TextView tvLotPolygonHectares = ViewBindings.findChildViewById(rootView, id);
      if (tvLotPolygonHectares == null) {
        break missingId;
      }

      id = R.id.tvMeasurementCounter;
      TextView tvMeasurementCounter = ViewBindings.findChildViewById(rootView, id);
      if (tvMeasurementCounter == null) {
        break missingId;
      }

      id = R.id.tvTotalOfferKgMs;
      TextView tvTotalOfferKgMs = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalOfferKgMs == null) {
        break missingId;
      }

      id = R.id.tvWalkedDistance;
      TextView tvWalkedDistance = ViewBindings.findChildViewById(rootView, id);
      if (tvWalkedDistance == null) {
        break missingId;
      }

      // Reached only after all twenty lookups succeeded; the cast on the root throws
      // ClassCastException if bind was given something other than a ConstraintLayout.
      return new ActivityPolygonFreeSamplingBinding((ConstraintLayout) rootView, bottomMetricsCard,
          bottomNavigation, btnAnimalStay, btnBtStatus, btnCenterLot, btnExportExcel, btnForraje360,
          btnMenu, headerBar, layoutCompassDial, layoutCornerBadge, layoutLogo, mapView,
          tvAvailabilityKgMsHa, tvEstablishmentName, tvLotName, tvLotPolygonHectares,
          tvMeasurementCounter, tvTotalOfferKgMs, tvWalkedDistance);
    }
    // Reached only through a break. Example: if everything through tvLotName exists but
    // tvLotPolygonHectares does not, id holds R.id.tvLotPolygonHectares and the name becomes its
    // package:id/tvLotPolygonHectares form; tvMeasurementCounter and later views are never
    // checked.
    String missingId = rootView.getResources().getResourceName(id);
    // The message is the fixed prefix plus that resource name; a NullPointerException is thrown
    // even though no null was dereferenced.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
