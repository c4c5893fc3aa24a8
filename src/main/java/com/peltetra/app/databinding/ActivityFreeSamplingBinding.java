/*
 * Gives typed access to the 18 views of the activity_free_sampling layout: a header bar with a
 * menu button, two status icons and a battery text, and four TextInputEditText fields for
 * establishment, lot name, hectares and grid points. It also covers two section containers, title,
 * subtitle and polygon status texts, and buttons for cancel, drawing on a map, loading KML and
 * saving the lot. inflate inflates the layout and passes the root to bind, which looks up every
 * view by id in a fixed order. bind throws on the first missing view; otherwise it constructs a
 * binding whose final fields and getRoot expose the views found.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.peltetra.app.R;

public final class ActivityFreeSamplingBinding implements ViewBinding {
  /**
   * Root view given to bind; the cast there requires it to be a ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnDrawOnMap;

  @NonNull
  public final MaterialButton btnLoadKml;

  @NonNull
  public final ImageButton btnMenu;

  @NonNull
  public final MaterialButton btnSaveLot;

  /**
   * The four text inputs are only held here. Reading their content, including empty or non-numeric
   * text, is left entirely to the caller.
   */
  @NonNull
  public final TextInputEditText etEstablishment;

  @NonNull
  public final TextInputEditText etGridPoints;

  @NonNull
  public final TextInputEditText etHectares;

  @NonNull
  public final TextInputEditText etLotName;

  @NonNull
  public final ConstraintLayout headerBar;

  @NonNull
  public final ImageView ivBtIcon;

  @NonNull
  public final ImageView ivGpsIcon;

  /**
   * Section containers are bound like any other view. The binding never changes their visibility,
   * so showing or hiding the grid and hectares sections is up to the caller.
   */
  @NonNull
  public final LinearLayout layoutGridSection;

  @NonNull
  public final LinearLayout layoutHectaresSection;

  @NonNull
  public final TextView tvBatteryStatus;

  @NonNull
  public final TextView tvFormSubtitle;

  @NonNull
  public final TextView tvFormTitle;

  @NonNull
  public final TextView tvPolygonStatus;

  /**
   * Private and only called from bind once all 18 lookups are non-null, so every field is
   * guaranteed non-null for the binding's lifetime.
   */
  private ActivityFreeSamplingBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnCancel, @NonNull MaterialButton btnDrawOnMap,
      @NonNull MaterialButton btnLoadKml, @NonNull ImageButton btnMenu,
      @NonNull MaterialButton btnSaveLot, @NonNull TextInputEditText etEstablishment,
      @NonNull TextInputEditText etGridPoints, @NonNull TextInputEditText etHectares,
      @NonNull TextInputEditText etLotName, @NonNull ConstraintLayout headerBar,
      @NonNull ImageView ivBtIcon, @NonNull ImageView ivGpsIcon,
      @NonNull LinearLayout layoutGridSection, @NonNull LinearLayout layoutHectaresSection,
      @NonNull TextView tvBatteryStatus, @NonNull TextView tvFormSubtitle,
      @NonNull TextView tvFormTitle, @NonNull TextView tvPolygonStatus) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnDrawOnMap = btnDrawOnMap;
    this.btnLoadKml = btnLoadKml;
    this.btnMenu = btnMenu;
    this.btnSaveLot = btnSaveLot;
    this.etEstablishment = etEstablishment;
    this.etGridPoints = etGridPoints;
    this.etHectares = etHectares;
    this.etLotName = etLotName;
    this.headerBar = headerBar;
    this.ivBtIcon = ivBtIcon;
    this.ivGpsIcon = ivGpsIcon;
    this.layoutGridSection = layoutGridSection;
    this.layoutHectaresSection = layoutHectaresSection;
    this.tvBatteryStatus = tvBatteryStatus;
    this.tvFormSubtitle = tvFormSubtitle;
    this.tvFormTitle = tvFormTitle;
    this.tvPolygonStatus = tvPolygonStatus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the root that bind received, typed as ConstraintLayout.
    return rootView;
  }

  @NonNull
  public static ActivityFreeSamplingBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent, so the root is inflated without parent-derived layout parameters
    // and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFreeSamplingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is not requested from the inflater, so inflate returns the layout root rather
    // than the parent, and bind receives the view it expects.
    View root = inflater.inflate(R.layout.activity_free_sampling, parent, false);
    // Requires a non-null parent when true; addView on a null parent throws. Attachment happens
    // before bind, so if bind throws, the view stays attached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view inflated from this layout, as long as all 18 ids sit under rootView with the
   * declared types.
   */
  @NonNull
  public static ActivityFreeSamplingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks to the code after this block, where id still holds the failing id.
    // For example, if etHectares were missing, the seven lookups before it would succeed, id would
    // become R.id.etHectares, the break would skip the rest, and the message would end in
    // id/etHectares.
    missingId: {
      id = R.id.btnCancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnDrawOnMap;
      MaterialButton btnDrawOnMap = ViewBindings.findChildViewById(rootView, id);
      if (btnDrawOnMap == null) {
        break missingId;
      }

      id = R.id.btnLoadKml;
      MaterialButton btnLoadKml = ViewBindings.findChildViewById(rootView, id);
      if (btnLoadKml == null) {
        break missingId;
      }

      id = R.id.btnMenu;
      ImageButton btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btnSaveLot;
      MaterialButton btnSaveLot = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveLot == null) {
        break missingId;
      }

      id = R.id.etEstablishment;
      // The result is assigned as TextInputEditText. A view of another type with this id throws a
      // ClassCastException here instead of the missing-view error.
      TextInputEditText etEstablishment = ViewBindings.findChildViewById(rootView, id);
      if (etEstablishment == null) {
        break missingId;
      }

      id = R.id.etGridPoints;
      TextInputEditText etGridPoints = ViewBindings.findChildViewById(rootView, id);
      if (etGridPoints == null) {
        break missingId;
      }

      id = R.id.etHectares;
      TextInputEditText etHectares = ViewBindings.findChildViewById(rootView, id);
      if (etHectares == null) {
        break missingId;
      }

      id = R.id.etLotName;
      TextInputEditText etLotName = ViewBindings.findChildViewById(rootView, id);
      if (etLotName == null) {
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

      id = R.id.layoutGridSection;
      LinearLayout layoutGridSection = ViewBindings.findChildViewById(rootView, id);
      if (layoutGridSection == null) {
        break missingId;
      }

      id = R.id.layoutHectaresSection;
      LinearLayout layoutHectaresSection = ViewBindings.findChildViewById(rootView, id);
      if (layoutHectaresSection == null) {
        break missingId;
      }

      id = R.id.tvBatteryStatus;
      TextView tvBatteryStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvBatteryStatus == null) {
        break missingId;
      }

      id = R.id.tvFormSubtitle;
      TextView tvFormSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFormSubtitle == null) {
        break missingId;
      }

      id = R.id.tvFormTitle;
      TextView tvFormTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFormTitle == null) {
        break missingId;
      }

      id = R.id.tvPolygonStatus;
      TextView tvPolygonStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPolygonStatus == null) {
        break missingId;
      }

      // Reached only when no lookup broke out. The arguments must follow the constructor's
      // parameter order: many share types such as MaterialButton, TextInputEditText and TextView,
      // so a misordering would still compile.
      return new ActivityFreeSamplingBinding((ConstraintLayout) rootView, btnCancel, btnDrawOnMap,
          btnLoadKml, btnMenu, btnSaveLot, etEstablishment, etGridPoints, etHectares, etLotName,
          headerBar, ivBtIcon, ivGpsIcon, layoutGridSection, layoutHectaresSection, tvBatteryStatus,
          tvFormSubtitle, tvFormTitle, tvPolygonStatus);
    }
    // Runs only after a break. getResourceName maps the failing numeric id to its
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Reported as a NullPointerException naming only the first missing view; later ids are never
    // checked.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
