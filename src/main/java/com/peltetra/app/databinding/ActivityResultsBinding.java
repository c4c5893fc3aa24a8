/*
 * Gives typed access to the views of the activity_results layout, whose root is a FrameLayout. It
 * binds fifteen views, one of them an osmdroid MapView. Both inflate methods build the tree from
 * the layout and then call bind. bind looks up each view by id in a fixed order and constructs the
 * binding only after all fifteen are found. A missing view stops the lookups and raises an
 * exception naming that view's id, so a half-filled binding can never exist. The class only holds
 * references: it does not set text, listeners or map state.
 */
package com.peltetra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.peltetra.app.R;

import org.osmdroid.views.MapView;

public final class ActivityResultsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each field is assigned exactly once in the private constructor. The fields are non-null
   * because bind throws before construction if any lookup fails.
   */
  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnBackHome;

  @NonNull
  public final MaterialButton btnExportCsv;

  @NonNull
  public final MaterialCardView cardLegend;

  /**
   * This field holds only the reference. Nothing here configures the map, sets its tile source or
   * forwards lifecycle calls to it.
   */
  @NonNull
  public final MapView mapViewResults;

  @NonNull
  public final TextView tvAvgAvailability;

  @NonNull
  public final TextView tvAvgHeight;

  @NonNull
  public final TextView tvHeaderSubtitle;

  @NonNull
  public final TextView tvHeaderTitle;

  @NonNull
  public final TextView tvHectares;

  @NonNull
  public final TextView tvLegendHigh;

  @NonNull
  public final TextView tvLegendLow;

  @NonNull
  public final TextView tvLegendMid;

  @NonNull
  public final TextView tvTotalOffer;

  @NonNull
  public final TextView tvTotalPointsBadge;

  /**
   * The arguments follow the same order as the lookups in bind. Changing the parameter order means
   * updating both the field assignments and the call at the end of bind.
   */
  private ActivityResultsBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnBack,
      @NonNull MaterialButton btnBackHome, @NonNull MaterialButton btnExportCsv,
      @NonNull MaterialCardView cardLegend, @NonNull MapView mapViewResults,
      @NonNull TextView tvAvgAvailability, @NonNull TextView tvAvgHeight,
      @NonNull TextView tvHeaderSubtitle, @NonNull TextView tvHeaderTitle,
      @NonNull TextView tvHectares, @NonNull TextView tvLegendHigh, @NonNull TextView tvLegendLow,
      @NonNull TextView tvLegendMid, @NonNull TextView tvTotalOffer,
      @NonNull TextView tvTotalPointsBadge) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnBackHome = btnBackHome;
    this.btnExportCsv = btnExportCsv;
    this.cardLegend = cardLegend;
    this.mapViewResults = mapViewResults;
    this.tvAvgAvailability = tvAvgAvailability;
    this.tvAvgHeight = tvAvgHeight;
    this.tvHeaderSubtitle = tvHeaderSubtitle;
    this.tvHeaderTitle = tvHeaderTitle;
    this.tvHectares = tvHectares;
    this.tvLegendHigh = tvLegendHigh;
    this.tvLegendLow = tvLegendLow;
    this.tvLegendMid = tvLegendMid;
    this.tvTotalOffer = tvTotalOffer;
    this.tvTotalPointsBadge = tvTotalPointsBadge;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityResultsBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the inflated root gets no layout parameters from a container and is not
    // placed in any hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityResultsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false for attachToRoot makes inflate return the layout root itself, which bind must
    // receive. The parent is used only to create layout parameters.
    View root = inflater.inflate(R.layout.activity_results, parent, false);
    // Attaching after inflation keeps the return value the layout root. A true flag with a null
    // parent throws NullPointerException on addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityResultsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the exception.
    int id;
    // On a failed lookup, the break jumps past the return to the code below, and id identifies the
    // view that was missing. Only the first missing view in this order is reported, starting with
    // btnBack.
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnBackHome;
      MaterialButton btnBackHome = ViewBindings.findChildViewById(rootView, id);
      if (btnBackHome == null) {
        break missingId;
      }

      id = R.id.btnExportCsv;
      MaterialButton btnExportCsv = ViewBindings.findChildViewById(rootView, id);
      if (btnExportCsv == null) {
        break missingId;
      }

      id = R.id.cardLegend;
      MaterialCardView cardLegend = ViewBindings.findChildViewById(rootView, id);
      if (cardLegend == null) {
        break missingId;
      }

      id = R.id.mapViewResults;
      // findChildViewById is generic, so a view with this id but a class other than MapView throws
      // ClassCastException at this assignment rather than the missing-view exception.
      MapView mapViewResults = ViewBindings.findChildViewById(rootView, id);
      if (mapViewResults == null) {
        break missingId;
      }

      id = R.id.tvAvgAvailability;
      TextView tvAvgAvailability = ViewBindings.findChildViewById(rootView, id);
      if (tvAvgAvailability == null) {
        break missingId;
      }

      id = R.id.tvAvgHeight;
      TextView tvAvgHeight = ViewBindings.findChildViewById(rootView, id);
      if (tvAvgHeight == null) {
        break missingId;
      }

      id = R.id.tvHeaderSubtitle;
      TextView tvHeaderSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderSubtitle == null) {
        break missingId;
      }

      id = R.id.tvHeaderTitle;
      TextView tvHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderTitle == null) {
        break missingId;
      }

      id = R.id.tvHectares;
      TextView tvHectares = ViewBindings.findChildViewById(rootView, id);
      if (tvHectares == null) {
        break missingId;
      }

      id = R.id.tvLegendHigh;
      TextView tvLegendHigh = ViewBindings.findChildViewById(rootView, id);
      if (tvLegendHigh == null) {
        break missingId;
      }

      id = R.id.tvLegendLow;
      TextView tvLegendLow = ViewBindings.findChildViewById(rootView, id);
      if (tvLegendLow == null) {
        break missingId;
      }

      id = R.id.tvLegendMid;
      TextView tvLegendMid = ViewBindings.findChildViewById(rootView, id);
      if (tvLegendMid == null) {
        break missingId;
      }

      id = R.id.tvTotalOffer;
      TextView tvTotalOffer = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalOffer == null) {
        break missingId;
      }

      id = R.id.tvTotalPointsBadge;
      TextView tvTotalPointsBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalPointsBadge == null) {
        break missingId;
      }

      // The root is cast to FrameLayout here, so a layout whose root element is any other type
      // fails with ClassCastException after every lookup has passed.
      return new ActivityResultsBinding((FrameLayout) rootView, btnBack, btnBackHome, btnExportCsv,
          cardLegend, mapViewResults, tvAvgAvailability, tvAvgHeight, tvHeaderSubtitle,
          tvHeaderTitle, tvHectares, tvLegendHigh, tvLegendLow, tvLegendMid, tvTotalOffer,
          tvTotalPointsBadge);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message names
    // the view, for example ending in id/tvHectares, rather than showing a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
