/*
 * Gives typed access to the 25 views of the activity_field_measurements layout: an osmdroid map, a
 * header bar with indicator icons and texts, a bottom metrics card and a bottom navigation row. A
 * caller gets an instance either through inflate, which inflates the layout and passes its root to
 * bind, or by calling bind directly on a view already inflated from that layout. bind looks up
 * each required view by id in a fixed order and builds the binding only when all of them are
 * found. It throws on the first view that is absent. The resulting object never changes: each
 * field keeps the view found at bind time, and getRoot returns the root it was bound to.
 */
package com.peltetra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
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

public final class ActivityFieldMeasurementsBinding implements ViewBinding {
  /**
   * Root of the bound hierarchy. bind casts the view it receives to ConstraintLayout, so the
   * layout's top element must be one, or binding ends in a ClassCastException once all lookups
   * have passed.
   */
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
  public final LinearLayout btnExportExcel;

  @NonNull
  public final LinearLayout btnForraje360;

  @NonNull
  public final ImageButton btnMenu;

  @NonNull
  public final ConstraintLayout headerBar;

  @NonNull
  public final ImageView ivBtIcon;

  @NonNull
  public final ImageView ivGpsIcon;

  @NonNull
  public final FrameLayout layoutCompassDial;

  @NonNull
  public final FrameLayout layoutCounterBadge;

  @NonNull
  public final LinearLayout layoutHeaderIndicators;

  @NonNull
  public final LinearLayout layoutLogo;

  @NonNull
  public final LinearLayout layoutMetricsCenterBlock;

  /**
   * The osmdroid map found under the root. Like every field here it is assigned once in the
   * constructor and is final, so it keeps referring to the view from the bind call even if the
   * hierarchy is later rebuilt.
   */
  @NonNull
  public final MapView mapView;

  @NonNull
  public final TextView tvAvailabilityKgMsHa;

  @NonNull
  public final TextView tvBatteryStatus;

  @NonNull
  public final TextView tvDistanceCountdown;

  @NonNull
  public final TextView tvEstablishmentName;

  @NonNull
  public final TextView tvLotName;

  @NonNull
  public final TextView tvMeasurementCounter;

  @NonNull
  public final TextView tvTargetPointsLabel;

  @NonNull
  public final TextView tvTotalOfferKgMs;

  @NonNull
  public final TextView tvWalkedDistance;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null
   * before this runs. The constructor stores references and does no lookups or checks of its own.
   */
  private ActivityFieldMeasurementsBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bottomMetricsCard, @NonNull LinearLayout bottomNavigation,
      @NonNull MaterialButton btnAnimalStay, @NonNull ImageButton btnBtStatus,
      @NonNull LinearLayout btnExportExcel, @NonNull LinearLayout btnForraje360,
      @NonNull ImageButton btnMenu, @NonNull ConstraintLayout headerBar,
      @NonNull ImageView ivBtIcon, @NonNull ImageView ivGpsIcon,
      @NonNull FrameLayout layoutCompassDial, @NonNull FrameLayout layoutCounterBadge,
      @NonNull LinearLayout layoutHeaderIndicators, @NonNull LinearLayout layoutLogo,
      @NonNull LinearLayout layoutMetricsCenterBlock, @NonNull MapView mapView,
      @NonNull TextView tvAvailabilityKgMsHa, @NonNull TextView tvBatteryStatus,
      @NonNull TextView tvDistanceCountdown, @NonNull TextView tvEstablishmentName,
      @NonNull TextView tvLotName, @NonNull TextView tvMeasurementCounter,
      @NonNull TextView tvTargetPointsLabel, @NonNull TextView tvTotalOfferKgMs,
      @NonNull TextView tvWalkedDistance) {
    this.rootView = rootView;
    this.bottomMetricsCard = bottomMetricsCard;
    this.bottomNavigation = bottomNavigation;
    this.btnAnimalStay = btnAnimalStay;
    this.btnBtStatus = btnBtStatus;
    this.btnExportExcel = btnExportExcel;
    this.btnForraje360 = btnForraje360;
    this.btnMenu = btnMenu;
    this.headerBar = headerBar;
    this.ivBtIcon = ivBtIcon;
    this.ivGpsIcon = ivGpsIcon;
    this.layoutCompassDial = layoutCompassDial;
    this.layoutCounterBadge = layoutCounterBadge;
    this.layoutHeaderIndicators = layoutHeaderIndicators;
    this.layoutLogo = layoutLogo;
    this.layoutMetricsCenterBlock = layoutMetricsCenterBlock;
    this.mapView = mapView;
    this.tvAvailabilityKgMsHa = tvAvailabilityKgMsHa;
    this.tvBatteryStatus = tvBatteryStatus;
    this.tvDistanceCountdown = tvDistanceCountdown;
    this.tvEstablishmentName = tvEstablishmentName;
    this.tvLotName = tvLotName;
    this.tvMeasurementCounter = tvMeasurementCounter;
    this.tvTargetPointsLabel = tvTargetPointsLabel;
    this.tvTotalOfferKgMs = tvTotalOfferKgMs;
    this.tvWalkedDistance = tvWalkedDistance;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same root view that was passed to bind. When the binding came from inflate, this
    // is the freshly inflated layout root, whether or not it was attached to a parent.
    return rootView;
  }

  @NonNull
  public static ActivityFieldMeasurementsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so no layout parameters are generated from a
    // parent for the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFieldMeasurementsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so that layout parameters can be generated, and attachment is
    // never requested from the inflater. As a result LayoutInflater returns the layout's own root
    // rather than the parent, which is what bind needs; attaching happens separately below.
    View root = inflater.inflate(R.layout.activity_field_measurements, parent, false);
    // When attachToParent is true, the parent must be non-null despite its annotation, or addView
    // throws a NullPointerException. The view is attached before bind runs, so a bind that throws
    // leaves it already added.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Does not inflate anything. rootView must be the root of a hierarchy that contains all 25 ids,
   * and each view must have the type declared here.
   */
  @NonNull
  public static ActivityFieldMeasurementsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Labeled block: every lookup that returns null breaks out to the throw after the block, while
    // the success path returns from inside it. Code after the block therefore runs only when a
    // view is missing. Because id is overwritten before each lookup, at the break it holds the id
    // that failed.
    missingId: {
      id = R.id.bottomMetricsCard;
      // findChildViewById searches the descendants of rootView for the id. A view that exists but
      // has another type fails at this assignment with a ClassCastException instead of being
      // reported as missing.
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

      id = R.id.layoutCompassDial;
      FrameLayout layoutCompassDial = ViewBindings.findChildViewById(rootView, id);
      if (layoutCompassDial == null) {
        break missingId;
      }

      id = R.id.layoutCounterBadge;
      FrameLayout layoutCounterBadge = ViewBindings.findChildViewById(rootView, id);
      if (layoutCounterBadge == null) {
        break missingId;
      }

      id = R.id.layoutHeaderIndicators;
      LinearLayout layoutHeaderIndicators = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeaderIndicators == null) {
        break missingId;
      }

      id = R.id.layoutLogo;
      LinearLayout layoutLogo = ViewBindings.findChildViewById(rootView, id);
      if (layoutLogo == null) {
        break missingId;
      }

      id = R.id.layoutMetricsCenterBlock;
      LinearLayout layoutMetricsCenterBlock = ViewBindings.findChildViewById(rootView, id);
      if (layoutMetricsCenterBlock == null) {
        break missingId;
      }

      // The map is required like every other view. A layout variant without it makes bind throw
      // rather than leave the field unset.
      id = R.id.mapView;
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.tvAvailabilityKgMsHa;
      TextView tvAvailabilityKgMsHa = ViewBindings.findChildViewById(rootView, id);
      if (tvAvailabilityKgMsHa == null) {
        break missingId;
      }

      id = R.id.tvBatteryStatus;
      TextView tvBatteryStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvBatteryStatus == null) {
        break missingId;
      }

      id = R.id.tvDistanceCountdown;
      TextView tvDistanceCountdown = ViewBindings.findChildViewById(rootView, id);
      if (tvDistanceCountdown == null) {
        break missingId;
      }

      id = R.id.tvEstablishmentName;
      TextView tvEstablishmentName = ViewBindings.findChildViewById(rootView, id);
      if (tvEstablishmentName == null) {
        break missingId;
      }

      // Example: if the layout lacked tvLotName, the twenty lookups above would succeed and id
      // would be set to R.id.tvLotName here. The null check would then break, and the message
      // would end in id/tvLotName. Views after it are never looked up, so only the first missing
      // view is reported.
      id = R.id.tvLotName;
      TextView tvLotName = ViewBindings.findChildViewById(rootView, id);
      if (tvLotName == null) {
        break missingId;
      }

      id = R.id.tvMeasurementCounter;
      TextView tvMeasurementCounter = ViewBindings.findChildViewById(rootView, id);
      if (tvMeasurementCounter == null) {
        break missingId;
      }

      id = R.id.tvTargetPointsLabel;
      TextView tvTargetPointsLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvTargetPointsLabel == null) {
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

      // Reached only after all 25 lookups returned non-null. The argument order must match the
      // constructor's parameter list: many neighbours share a type such as LinearLayout or
      // TextView, so a swap would still compile.
      return new ActivityFieldMeasurementsBinding((ConstraintLayout) rootView, bottomMetricsCard,
          bottomNavigation, btnAnimalStay, btnBtStatus, btnExportExcel, btnForraje360, btnMenu,
          headerBar, ivBtIcon, ivGpsIcon, layoutCompassDial, layoutCounterBadge,
          layoutHeaderIndicators, layoutLogo, layoutMetricsCenterBlock, mapView,
          tvAvailabilityKgMsHa, tvBatteryStatus, tvDistanceCountdown, tvEstablishmentName, tvLotName,
          tvMeasurementCounter, tvTargetPointsLabel, tvTotalOfferKgMs, tvWalkedDistance);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message. It
    // runs only on the failure path.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException, so callers that catch that type also catch a layout that
    // lacks a required view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
