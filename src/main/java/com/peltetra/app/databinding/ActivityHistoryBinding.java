/*
 * Connects the activity_history layout to fifteen typed child references plus its ConstraintLayout
 * root. The flow is the same as for the other layout binding: inflate builds the tree, bind
 * resolves each id in a fixed order, and the private constructor stores the results. If any id is
 * absent, bind throws instead of returning, so a binding that exists always has every field set.
 * The references are final and shared with the live view tree; they are not copies.
 */
package com.peltetra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.peltetra.app.R;

/**
 * One instance per bound tree; the fields stay valid as long as that tree is, and the class adds
 * no state beyond them.
 */
public final class ActivityHistoryBinding implements ViewBinding {
  /**
   * Exposed through getRoot; its type is fixed by the cast in bind, which requires the layout root
   * to be a ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnCalculateGrowth;

  @NonNull
  public final MaterialButton btnCancelComparison;

  @NonNull
  public final ImageButton btnMenu;

  /**
   * Typed as MaterialCardView, so card-specific methods are available directly; a plain layout
   * under this id fails the lookup's implied cast.
   */
  @NonNull
  public final MaterialCardView cardComparisonBar;

  @NonNull
  public final EditText etSearchHistory;

  @NonNull
  public final ConstraintLayout headerBar;

  @NonNull
  public final ImageView ivBtIcon;

  @NonNull
  public final ImageView ivGpsIcon;

  @NonNull
  public final LinearLayout layoutSearchFilter;

  /**
   * Only the RecyclerView reference is bound; this class sets no adapter or layout manager.
   */
  @NonNull
  public final RecyclerView rvHistory;

  @NonNull
  public final Spinner spinnerModeFilter;

  @NonNull
  public final TextView tvBatteryStatus;

  @NonNull
  public final TextView tvComparisonSubtitle;

  @NonNull
  public final TextView tvComparisonTitle;

  @NonNull
  public final TextView tvHeaderTitle;

  /**
   * Reachable only from bind, after every argument has passed its null check.
   */
  private ActivityHistoryBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnCalculateGrowth, @NonNull MaterialButton btnCancelComparison,
      @NonNull ImageButton btnMenu, @NonNull MaterialCardView cardComparisonBar,
      @NonNull EditText etSearchHistory, @NonNull ConstraintLayout headerBar,
      @NonNull ImageView ivBtIcon, @NonNull ImageView ivGpsIcon,
      @NonNull LinearLayout layoutSearchFilter, @NonNull RecyclerView rvHistory,
      @NonNull Spinner spinnerModeFilter, @NonNull TextView tvBatteryStatus,
      @NonNull TextView tvComparisonSubtitle, @NonNull TextView tvComparisonTitle,
      @NonNull TextView tvHeaderTitle) {
    this.rootView = rootView;
    this.btnCalculateGrowth = btnCalculateGrowth;
    this.btnCancelComparison = btnCancelComparison;
    this.btnMenu = btnMenu;
    this.cardComparisonBar = cardComparisonBar;
    this.etSearchHistory = etSearchHistory;
    this.headerBar = headerBar;
    this.ivBtIcon = ivBtIcon;
    this.ivGpsIcon = ivGpsIcon;
    this.layoutSearchFilter = layoutSearchFilter;
    this.rvHistory = rvHistory;
    this.spinnerModeFilter = spinnerModeFilter;
    this.tvBatteryStatus = tvBatteryStatus;
    this.tvComparisonSubtitle = tvComparisonSubtitle;
    this.tvComparisonTitle = tvComparisonTitle;
    this.tvHeaderTitle = tvHeaderTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout parameters; attachToRoot stays false so inflate returns
    // the ConstraintLayout root, which bind needs.
    View root = inflater.inflate(R.layout.activity_history, parent, false);
    // A null parent with attachToParent true fails here with a NullPointerException, before any
    // lookup.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a tree built from activity_history with a ConstraintLayout at its root.
   */
  @NonNull
  public static ActivityHistoryBinding bind(@NonNull View rootView) {
    // Set before each lookup so the error path after the block can report which id was absent.
    int id;
    // Every break leaves the block and falls through to the throw; only the full sequence of
    // successful lookups reaches the return inside.
    missingId: {
      id = R.id.btnCalculateGrowth;
      MaterialButton btnCalculateGrowth = ViewBindings.findChildViewById(rootView, id);
      if (btnCalculateGrowth == null) {
        break missingId;
      }

      id = R.id.btnCancelComparison;
      MaterialButton btnCancelComparison = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelComparison == null) {
        break missingId;
      }

      id = R.id.btnMenu;
      ImageButton btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.cardComparisonBar;
      MaterialCardView cardComparisonBar = ViewBindings.findChildViewById(rootView, id);
      if (cardComparisonBar == null) {
        break missingId;
      }

      id = R.id.etSearchHistory;
      // The lookup result is cast to EditText by assignment, so a different widget class under
      // this id throws ClassCastException rather than breaking out.
      EditText etSearchHistory = ViewBindings.findChildViewById(rootView, id);
      if (etSearchHistory == null) {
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

      id = R.id.layoutSearchFilter;
      LinearLayout layoutSearchFilter = ViewBindings.findChildViewById(rootView, id);
      if (layoutSearchFilter == null) {
        break missingId;
      }

      id = R.id.rvHistory;
      RecyclerView rvHistory = ViewBindings.findChildViewById(rootView, id);
      if (rvHistory == null) {
        break missingId;
      }

      id = R.id.spinnerModeFilter;
      Spinner spinnerModeFilter = ViewBindings.findChildViewById(rootView, id);
      if (spinnerModeFilter == null) {
        break missingId;
      }

      id = R.id.tvBatteryStatus;
      TextView tvBatteryStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvBatteryStatus == null) {
        break missingId;
      }

      id = R.id.tvComparisonSubtitle;
      TextView tvComparisonSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvComparisonSubtitle == null) {
        break missingId;
      }

      id = R.id.tvComparisonTitle;
      TextView tvComparisonTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvComparisonTitle == null) {
        break missingId;
      }

      id = R.id.tvHeaderTitle;
      TextView tvHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderTitle == null) {
        break missingId;
      }

      // The cast of rootView happens only after all fifteen lookups succeed, so a wrong root type
      // surfaces as ClassCastException, not as a missing-view message.
      return new ActivityHistoryBinding((ConstraintLayout) rootView, btnCalculateGrowth,
          btnCancelComparison, btnMenu, cardComparisonBar, etSearchHistory, headerBar, ivBtIcon,
          ivGpsIcon, layoutSearchFilter, rvHistory, spinnerModeFilter, tvBatteryStatus,
          tvComparisonSubtitle, tvComparisonTitle, tvHeaderTitle);
    }
    // Produces a readable package:type/entry name, for example "com.peltetra.app:id/rvHistory",
    // when that view is the first one absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
