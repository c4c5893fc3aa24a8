/*
 * Binds the views of the animal-stay calculator dialog layout to typed final fields, so callers
 * can read the inputs and write the results without repeated lookups. Both inflate overloads end
 * in bind, and a caller that already holds the inflated root can call bind directly. bind looks up
 * every required child id in a fixed order. On the first id that is absent it throws a
 * NullPointerException naming that id's resource; otherwise it builds the instance with the root
 * cast to ScrollView. The object holds only these references and never reassigns them.
 */
package com.peltetra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.peltetra.app.R;

/**
 * Implements ViewBinding so that generic code can reach the root through getRoot; because the
 * constructor is private, instances only come from bind.
 */
public final class DialogAnimalStayCalculatorBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which narrows the return type to ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Every public field below is final and marked NonNull, and bind never passes a null because it
   * throws before construction if any lookup fails.
   */
  @NonNull
  public final ImageButton btnCloseDialog;

  @NonNull
  public final Button btnDone;

  @NonNull
  public final MaterialButton btnRotationalManagement;

  @NonNull
  public final Button btnShareReport;

  @NonNull
  public final TextView btnToggleAdvanced;

  @NonNull
  public final TextView btnToggleBreakdown;

  @NonNull
  public final LinearLayout cardResult;

  /**
   * The four EditText fields are the calculator's text inputs; this class only holds them and does
   * no reading or parsing of their contents.
   */
  @NonNull
  public final EditText etAnimalCount;

  @NonNull
  public final EditText etAvgWeight;

  @NonNull
  public final EditText etCustomRemanenteCm;

  @NonNull
  public final EditText etIntakePercent;

  @NonNull
  public final LinearLayout layoutAdvancedContent;

  @NonNull
  public final LinearLayout layoutBreakdownContent;

  /**
   * Both spinners are bound without adapters; populating them and listening for selections is left
   * to the code that owns this binding.
   */
  @NonNull
  public final Spinner spEfficiency;

  @NonNull
  public final Spinner spRemanente;

  /**
   * The TextView fields from here down are output or label views that callers fill in; their
   * content is never set here.
   */
  @NonNull
  public final TextView tvBreakdownText;

  @NonNull
  public final TextView tvDialogTitle;

  @NonNull
  public final TextView tvExitDate;

  @NonNull
  public final TextView tvLotSummary;

  @NonNull
  public final TextView tvResultDays;

  @NonNull
  public final TextView tvStockingRate;

  @NonNull
  public final TextView tvUsableKgTotal;

  /**
   * Only stores the references and performs no checks, relying on bind to have resolved every
   * argument first.
   */
  private DialogAnimalStayCalculatorBinding(@NonNull ScrollView rootView,
      @NonNull ImageButton btnCloseDialog, @NonNull Button btnDone,
      @NonNull MaterialButton btnRotationalManagement, @NonNull Button btnShareReport,
      @NonNull TextView btnToggleAdvanced, @NonNull TextView btnToggleBreakdown,
      @NonNull LinearLayout cardResult, @NonNull EditText etAnimalCount,
      @NonNull EditText etAvgWeight, @NonNull EditText etCustomRemanenteCm,
      @NonNull EditText etIntakePercent, @NonNull LinearLayout layoutAdvancedContent,
      @NonNull LinearLayout layoutBreakdownContent, @NonNull Spinner spEfficiency,
      @NonNull Spinner spRemanente, @NonNull TextView tvBreakdownText,
      @NonNull TextView tvDialogTitle, @NonNull TextView tvExitDate, @NonNull TextView tvLotSummary,
      @NonNull TextView tvResultDays, @NonNull TextView tvStockingRate,
      @NonNull TextView tvUsableKgTotal) {
    this.rootView = rootView;
    this.btnCloseDialog = btnCloseDialog;
    this.btnDone = btnDone;
    this.btnRotationalManagement = btnRotationalManagement;
    this.btnShareReport = btnShareReport;
    this.btnToggleAdvanced = btnToggleAdvanced;
    this.btnToggleBreakdown = btnToggleBreakdown;
    this.cardResult = cardResult;
    this.etAnimalCount = etAnimalCount;
    this.etAvgWeight = etAvgWeight;
    this.etCustomRemanenteCm = etCustomRemanenteCm;
    this.etIntakePercent = etIntakePercent;
    this.layoutAdvancedContent = layoutAdvancedContent;
    this.layoutBreakdownContent = layoutBreakdownContent;
    this.spEfficiency = spEfficiency;
    this.spRemanente = spRemanente;
    this.tvBreakdownText = tvBreakdownText;
    this.tvDialogTitle = tvDialogTitle;
    this.tvExitDate = tvExitDate;
    this.tvLotSummary = tvLotSummary;
    this.tvResultDays = tvResultDays;
    this.tvStockingRate = tvStockingRate;
    this.tvUsableKgTotal = tvUsableKgTotal;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAnimalStayCalculatorBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the layout params declared on the XML root are not resolved against any
    // container; use the three-argument overload when the eventual parent is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAnimalStayCalculatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attachment so that the inflater returns the layout's own root and
    // not the parent, which is what bind expects; attaching is done by hand below.
    View root = inflater.inflate(R.layout.dialog_animal_stay_calculator, parent, false);
    if (attachToParent) {
      // Although parent is marked Nullable, calling with attachToParent true and a null parent
      // throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAnimalStayCalculatorBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.btnCloseDialog;
      // findChildViewById searches the root's descendants, and the result is cast to the declared
      // type, so a view of another class under this id fails with ClassCastException instead of
      // reaching the missing-id path.
      ImageButton btnCloseDialog = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseDialog == null) {
        break missingId;
      }

      id = R.id.btnDone;
      Button btnDone = ViewBindings.findChildViewById(rootView, id);
      if (btnDone == null) {
        break missingId;
      }

      id = R.id.btnRotationalManagement;
      MaterialButton btnRotationalManagement = ViewBindings.findChildViewById(rootView, id);
      if (btnRotationalManagement == null) {
        break missingId;
      }

      id = R.id.btnShareReport;
      Button btnShareReport = ViewBindings.findChildViewById(rootView, id);
      if (btnShareReport == null) {
        break missingId;
      }

      id = R.id.btnToggleAdvanced;
      TextView btnToggleAdvanced = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleAdvanced == null) {
        break missingId;
      }

      id = R.id.btnToggleBreakdown;
      TextView btnToggleBreakdown = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleBreakdown == null) {
        break missingId;
      }

      id = R.id.cardResult;
      LinearLayout cardResult = ViewBindings.findChildViewById(rootView, id);
      if (cardResult == null) {
        break missingId;
      }

      id = R.id.etAnimalCount;
      EditText etAnimalCount = ViewBindings.findChildViewById(rootView, id);
      if (etAnimalCount == null) {
        break missingId;
      }

      id = R.id.etAvgWeight;
      EditText etAvgWeight = ViewBindings.findChildViewById(rootView, id);
      if (etAvgWeight == null) {
        break missingId;
      }

      id = R.id.etCustomRemanenteCm;
      EditText etCustomRemanenteCm = ViewBindings.findChildViewById(rootView, id);
      if (etCustomRemanenteCm == null) {
        break missingId;
      }

      id = R.id.etIntakePercent;
      EditText etIntakePercent = ViewBindings.findChildViewById(rootView, id);
      if (etIntakePercent == null) {
        break missingId;
      }

      id = R.id.layoutAdvancedContent;
      LinearLayout layoutAdvancedContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutAdvancedContent == null) {
        break missingId;
      }

      id = R.id.layoutBreakdownContent;
      LinearLayout layoutBreakdownContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutBreakdownContent == null) {
        break missingId;
      }

      id = R.id.spEfficiency;
      Spinner spEfficiency = ViewBindings.findChildViewById(rootView, id);
      if (spEfficiency == null) {
        break missingId;
      }

      id = R.id.spRemanente;
      Spinner spRemanente = ViewBindings.findChildViewById(rootView, id);
      if (spRemanente == null) {
        break missingId;
      }

      id = R.id.tvBreakdownText;
      TextView tvBreakdownText = ViewBindings.findChildViewById(rootView, id);
      if (tvBreakdownText == null) {
        break missingId;
      }

      id = R.id.tvDialogTitle;
      TextView tvDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogTitle == null) {
        break missingId;
      }

      id = R.id.tvExitDate;
      TextView tvExitDate = ViewBindings.findChildViewById(rootView, id);
      if (tvExitDate == null) {
        break missingId;
      }

      id = R.id.tvLotSummary;
      TextView tvLotSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvLotSummary == null) {
        break missingId;
      }

      id = R.id.tvResultDays;
      TextView tvResultDays = ViewBindings.findChildViewById(rootView, id);
      if (tvResultDays == null) {
        break missingId;
      }

      id = R.id.tvStockingRate;
      TextView tvStockingRate = ViewBindings.findChildViewById(rootView, id);
      if (tvStockingRate == null) {
        break missingId;
      }

      id = R.id.tvUsableKgTotal;
      TextView tvUsableKgTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvUsableKgTotal == null) {
        break missingId;
      }

      // The cast requires that bind received the layout's ScrollView root; any other view type
      // throws ClassCastException even when every id was found.
      return new DialogAnimalStayCalculatorBinding((ScrollView) rootView, btnCloseDialog, btnDone,
          btnRotationalManagement, btnShareReport, btnToggleAdvanced, btnToggleBreakdown,
          cardResult, etAnimalCount, etAvgWeight, etCustomRemanenteCm, etIntakePercent,
          layoutAdvancedContent, layoutBreakdownContent, spEfficiency, spRemanente,
          tvBreakdownText, tvDialogTitle, tvExitDate, tvLotSummary, tvResultDays, tvStockingRate,
          tvUsableKgTotal);
    }
    // Example: if etAvgWeight is absent, the lookups before it succeed, id is left as
    // R.id.etAvgWeight, and getResourceName turns it into its full package:type/name form for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
