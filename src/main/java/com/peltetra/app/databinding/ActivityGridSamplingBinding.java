/*
 * Connects the activity_grid_sampling layout to typed references that are never null. inflate
 * builds the view tree from the layout resource and hands its root to bind. bind looks up
 * thirty-five child views by id, in a fixed order, and passes them all to the private constructor.
 * The lookup stops at the first absent id, so there is no partial result: a returned binding
 * always has every field filled. Callers show the tree through getRoot and reach single controls
 * through the public final fields, which never change after construction.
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
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.peltetra.app.R;

import org.osmdroid.views.MapView;

/**
 * Each instance wraps exactly one view tree. Each inflate call builds a fresh tree, but calling
 * bind twice on the same root gives two bindings that point at the same views.
 */
public final class ActivityGridSamplingBinding implements ViewBinding {
  /**
   * Kept private and typed as CoordinatorLayout, a type fixed by the cast in bind; callers reach
   * it only through getRoot.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout bottomMetricsCard;

  @NonNull
  public final MaterialButton btnAnimalStay;

  @NonNull
  public final ImageButton btnBtStatus;

  @NonNull
  public final MaterialButton btnCenterLot;

  /**
   * Typed as LinearLayout rather than a button class, so only View and LinearLayout methods are
   * available on it without a cast.
   */
  @NonNull
  public final LinearLayout btnEditTargetPoints;

  @NonNull
  public final MaterialButton btnExportCsv;

  @NonNull
  public final ImageButton btnFabCenter;

  @NonNull
  public final ImageButton btnMenu;

  @NonNull
  public final MaterialButton btnResetTrace;

  @NonNull
  public final MaterialButton btnRoute;

  @NonNull
  public final MaterialButton btnSaveTrace;

  @NonNull
  public final MaterialButton btnSetStartPoint;

  @NonNull
  public final MaterialButton btnSkipPoint;

  /**
   * Also a LinearLayout; its label text is held separately in tvToggleTopActionsText.
   */
  @NonNull
  public final LinearLayout btnToggleTopActions;

  /**
   * Declared as plain View, so any view class carrying this id in the layout binds without a type
   * error.
   */
  @NonNull
  public final View dragHandle;

  @NonNull
  public final ConstraintLayout headerBar;

  @NonNull
  public final ImageView ivBtIcon;

  @NonNull
  public final ImageView ivGpsIcon;

  @NonNull
  public final LinearLayout layoutCollapsedHeader;

  @NonNull
  public final LinearLayout layoutDragHandleArea;

  @NonNull
  public final LinearLayout layoutExpandedDetails;

  @NonNull
  public final LinearLayout layoutGridMapActions;

  @NonNull
  public final LinearLayout layoutLogo;

  @NonNull
  public final LinearLayout layoutTraceRouteBar;

  /**
   * Held like any other child: this binding only stores the reference and forwards no lifecycle
   * calls such as onResume or onPause to the map.
   */
  @NonNull
  public final MapView mapView;

  @NonNull
  public final TextView tvAvailabilityKgMsHa;

  @NonNull
  public final TextView tvBatteryStatus;

  @NonNull
  public final TextView tvCurrentTargetPoint;

  @NonNull
  public final TextView tvDistanceToTarget;

  @NonNull
  public final TextView tvEstablishmentName;

  @NonNull
  public final TextView tvLotName;

  @NonNull
  public final TextView tvLotPolygonHectares;

  @NonNull
  public final TextView tvToggleTopActionsText;

  @NonNull
  public final TextView tvTotalOfferKgMs;

  @NonNull
  public final TextView tvTraceStatus;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null;
   * the assignments below store the references without further checks.
   */
  private ActivityGridSamplingBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout bottomMetricsCard, @NonNull MaterialButton btnAnimalStay,
      @NonNull ImageButton btnBtStatus, @NonNull MaterialButton btnCenterLot,
      @NonNull LinearLayout btnEditTargetPoints, @NonNull MaterialButton btnExportCsv,
      @NonNull ImageButton btnFabCenter, @NonNull ImageButton btnMenu,
      @NonNull MaterialButton btnResetTrace, @NonNull MaterialButton btnRoute,
      @NonNull MaterialButton btnSaveTrace, @NonNull MaterialButton btnSetStartPoint,
      @NonNull MaterialButton btnSkipPoint, @NonNull LinearLayout btnToggleTopActions,
      @NonNull View dragHandle, @NonNull ConstraintLayout headerBar, @NonNull ImageView ivBtIcon,
      @NonNull ImageView ivGpsIcon, @NonNull LinearLayout layoutCollapsedHeader,
      @NonNull LinearLayout layoutDragHandleArea, @NonNull LinearLayout layoutExpandedDetails,
      @NonNull LinearLayout layoutGridMapActions, @NonNull LinearLayout layoutLogo,
      @NonNull LinearLayout layoutTraceRouteBar, @NonNull MapView mapView,
      @NonNull TextView tvAvailabilityKgMsHa, @NonNull TextView tvBatteryStatus,
      @NonNull TextView tvCurrentTargetPoint, @NonNull TextView tvDistanceToTarget,
      @NonNull TextView tvEstablishmentName, @NonNull TextView tvLotName,
      @NonNull TextView tvLotPolygonHectares, @NonNull TextView tvToggleTopActionsText,
      @NonNull TextView tvTotalOfferKgMs, @NonNull TextView tvTraceStatus) {
    this.rootView = rootView;
    this.bottomMetricsCard = bottomMetricsCard;
    this.btnAnimalStay = btnAnimalStay;
    this.btnBtStatus = btnBtStatus;
    this.btnCenterLot = btnCenterLot;
    this.btnEditTargetPoints = btnEditTargetPoints;
    this.btnExportCsv = btnExportCsv;
    this.btnFabCenter = btnFabCenter;
    this.btnMenu = btnMenu;
    this.btnResetTrace = btnResetTrace;
    this.btnRoute = btnRoute;
    this.btnSaveTrace = btnSaveTrace;
    this.btnSetStartPoint = btnSetStartPoint;
    this.btnSkipPoint = btnSkipPoint;
    this.btnToggleTopActions = btnToggleTopActions;
    this.dragHandle = dragHandle;
    this.headerBar = headerBar;
    this.ivBtIcon = ivBtIcon;
    this.ivGpsIcon = ivGpsIcon;
    this.layoutCollapsedHeader = layoutCollapsedHeader;
    this.layoutDragHandleArea = layoutDragHandleArea;
    this.layoutExpandedDetails = layoutExpandedDetails;
    this.layoutGridMapActions = layoutGridMapActions;
    this.layoutLogo = layoutLogo;
    this.layoutTraceRouteBar = layoutTraceRouteBar;
    this.mapView = mapView;
    this.tvAvailabilityKgMsHa = tvAvailabilityKgMsHa;
    this.tvBatteryStatus = tvBatteryStatus;
    this.tvCurrentTargetPoint = tvCurrentTargetPoint;
    this.tvDistanceToTarget = tvDistanceToTarget;
    this.tvEstablishmentName = tvEstablishmentName;
    this.tvLotName = tvLotName;
    this.tvLotPolygonHectares = tvLotPolygonHectares;
    this.tvToggleTopActionsText = tvToggleTopActionsText;
    this.tvTotalOfferKgMs = tvTotalOfferKgMs;
    this.tvTraceStatus = tvTraceStatus;
  }

  /**
   * Returns the same object that was passed to bind, narrowed to CoordinatorLayout through a
   * covariant override of the interface's View return type.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root gets no layout parameters from a container and is not attached
   * anywhere.
   */
  @NonNull
  public static ActivityGridSamplingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGridSamplingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attachToParent is true. The parent, if any,
    // only supplies layout parameters for the root, and attachment happens separately below. This
    // way inflate returns the layout root itself rather than the parent.
    View root = inflater.inflate(R.layout.activity_grid_sampling, parent, false);
    // attachToParent true requires a non-null parent; with a null parent, addView is called on
    // null and throws before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    // The lookups search under root rather than under parent, so attaching first does not change
    // which views are found.
    return bind(root);
  }

  /**
   * Accepts any view tree built from this layout, such as one inflated elsewhere. rootView must be
   * the layout's CoordinatorLayout root; otherwise the cast in the return statement throws
   * ClassCastException, and it does so only after all lookups have succeeded.
   */
  @NonNull
  public static ActivityGridSamplingBinding bind(@NonNull View rootView) {
    // Updated before every lookup, so when a lookup fails it still holds the id that was missing
    // as control leaves the block.
    int id;
    // Labeled block used as a forward jump: any break skips the constructor call and lands on the
    // error path after the block, while the normal path returns from inside it.
    missingId: {
      id = R.id.bottomMetricsCard;
      // The result type comes from the assignment target; if the view with this id has a different
      // class, the implied cast throws ClassCastException instead of yielding null.
      LinearLayout bottomMetricsCard = ViewBindings.findChildViewById(rootView, id);
      if (bottomMetricsCard == null) {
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

      id = R.id.btnEditTargetPoints;
      LinearLayout btnEditTargetPoints = ViewBindings.findChildViewById(rootView, id);
      if (btnEditTargetPoints == null) {
        break missingId;
      }

      id = R.id.btnExportCsv;
      MaterialButton btnExportCsv = ViewBindings.findChildViewById(rootView, id);
      if (btnExportCsv == null) {
        break missingId;
      }

      id = R.id.btnFabCenter;
      ImageButton btnFabCenter = ViewBindings.findChildViewById(rootView, id);
      if (btnFabCenter == null) {
        break missingId;
      }

      id = R.id.btnMenu;
      ImageButton btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btnResetTrace;
      MaterialButton btnResetTrace = ViewBindings.findChildViewById(rootView, id);
      if (btnResetTrace == null) {
        break missingId;
      }

      id = R.id.btnRoute;
      MaterialButton btnRoute = ViewBindings.findChildViewById(rootView, id);
      if (btnRoute == null) {
        break missingId;
      }

      id = R.id.btnSaveTrace;
      MaterialButton btnSaveTrace = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveTrace == null) {
        break missingId;
      }

      id = R.id.btnSetStartPoint;
      MaterialButton btnSetStartPoint = ViewBindings.findChildViewById(rootView, id);
      if (btnSetStartPoint == null) {
        break missingId;
      }

      id = R.id.btnSkipPoint;
      MaterialButton btnSkipPoint = ViewBindings.findChildViewById(rootView, id);
      if (btnSkipPoint == null) {
        break missingId;
      }

      id = R.id.btnToggleTopActions;
      LinearLayout btnToggleTopActions = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleTopActions == null) {
        break missingId;
      }

      id = R.id.dragHandle;
      // Because the target type is View, this lookup can fail only when the id is absent, never on
      // a class mismatch.
      View dragHandle = ViewBindings.findChildViewById(rootView, id);
      if (dragHandle == null) {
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

      id = R.id.layoutCollapsedHeader;
      LinearLayout layoutCollapsedHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutCollapsedHeader == null) {
        break missingId;
      }

      id = R.id.layoutDragHandleArea;
      LinearLayout layoutDragHandleArea = ViewBindings.findChildViewById(rootView, id);
      if (layoutDragHandleArea == null) {
        break missingId;
      }

      id = R.id.layoutExpandedDetails;
      LinearLayout layoutExpandedDetails = ViewBindings.findChildViewById(rootView, id);
      if (layoutExpandedDetails == null) {
        break missingId;
      }

      id = R.id.layoutGridMapActions;
      LinearLayout layoutGridMapActions = ViewBindings.findChildViewById(rootView, id);
      if (layoutGridMapActions == null) {
        break missingId;
      }

      id = R.id.layoutLogo;
      LinearLayout layoutLogo = ViewBindings.findChildViewById(rootView, id);
      if (layoutLogo == null) {
        break missingId;
      }

      id = R.id.layoutTraceRouteBar;
      LinearLayout layoutTraceRouteBar = ViewBindings.findChildViewById(rootView, id);
      if (layoutTraceRouteBar == null) {
        break missingId;
      }

      id = R.id.mapView;
      // Resolved through the same generic lookup as the framework widgets; the layout must hold an
      // osmdroid MapView, or a subclass of it, under this id.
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

      id = R.id.tvCurrentTargetPoint;
      TextView tvCurrentTargetPoint = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentTargetPoint == null) {
        break missingId;
      }

      id = R.id.tvDistanceToTarget;
      TextView tvDistanceToTarget = ViewBindings.findChildViewById(rootView, id);
      if (tvDistanceToTarget == null) {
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

      id = R.id.tvToggleTopActionsText;
      TextView tvToggleTopActionsText = ViewBindings.findChildViewById(rootView, id);
      if (tvToggleTopActionsText == null) {
        break missingId;
      }

      id = R.id.tvTotalOfferKgMs;
      TextView tvTotalOfferKgMs = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalOfferKgMs == null) {
        break missingId;
      }

      id = R.id.tvTraceStatus;
      TextView tvTraceStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvTraceStatus == null) {
        break missingId;
      }

      // Reached only when all thirty-five lookups returned non-null, which is what makes the
      // @NonNull on every field hold.
      return new ActivityGridSamplingBinding((CoordinatorLayout) rootView, bottomMetricsCard,
          btnAnimalStay, btnBtStatus, btnCenterLot, btnEditTargetPoints, btnExportCsv,
          btnFabCenter, btnMenu, btnResetTrace, btnRoute, btnSaveTrace, btnSetStartPoint,
          btnSkipPoint, btnToggleTopActions, dragHandle, headerBar, ivBtIcon, ivGpsIcon,
          layoutCollapsedHeader, layoutDragHandleArea, layoutExpandedDetails, layoutGridMapActions,
          layoutLogo, layoutTraceRouteBar, mapView, tvAvailabilityKgMsHa, tvBatteryStatus,
          tvCurrentTargetPoint, tvDistanceToTarget, tvEstablishmentName, tvLotName,
          tvLotPolygonHectares, tvToggleTopActionsText, tvTotalOfferKgMs, tvTraceStatus);
    }
    // getResourceName turns the numeric id into its package:type/entry form. For example, an
    // absent map view yields the message "Missing required view with ID:
    // com.peltetra.app:id/mapView".
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing id is reported, even when several are absent, because the search
    // stops at the first break; the caller gets an exception, never a null binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
