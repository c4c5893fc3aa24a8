/*
 * Binds the views of one history session list item, whose root is a MaterialCardView, to typed
 * final fields. Callers inflate the layout through either overload or pass an inflated root to
 * bind. bind resolves every required child id in a fixed order and breaks out at the first missing
 * one, reporting that id's resource name in a NullPointerException. When all ids resolve, bind
 * constructs the binding, whose references never change afterwards, so a recycled item can reuse
 * the same binding instance.
 */
package com.peltetra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.peltetra.app.R;

/**
 * Implements ViewBinding; instances exist only through bind because the constructor is private.
 */
public final class ItemHistorySessionBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * The item has two MaterialButton actions and three ImageButton actions; handlers for all of
   * them are attached by the owning code, not here.
   */
  @NonNull
  public final MaterialButton btnContinueSession;

  @NonNull
  public final ImageButton btnDeleteSession;

  @NonNull
  public final ImageButton btnEditLot;

  @NonNull
  public final ImageButton btnNewSamplingOnLot;

  @NonNull
  public final MaterialButton btnViewHeatmap;

  /**
   * Bound like the other views; its checked state is neither read nor set by this class.
   */
  @NonNull
  public final CheckBox cbSelectSession;

  /**
   * The five TextView fields are filled in by the code that owns this binding; none of them is
   * given text here.
   */
  @NonNull
  public final TextView tvDateTime;

  @NonNull
  public final TextView tvEstName;

  @NonNull
  public final TextView tvLotName;

  @NonNull
  public final TextView tvMetrics;

  @NonNull
  public final TextView tvModeBadge;

  /**
   * Assigns the resolved views; no null checks are done because bind throws before reaching this
   * point if any view is missing.
   */
  private ItemHistorySessionBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton btnContinueSession, @NonNull ImageButton btnDeleteSession,
      @NonNull ImageButton btnEditLot, @NonNull ImageButton btnNewSamplingOnLot,
      @NonNull MaterialButton btnViewHeatmap, @NonNull CheckBox cbSelectSession,
      @NonNull TextView tvDateTime, @NonNull TextView tvEstName, @NonNull TextView tvLotName,
      @NonNull TextView tvMetrics, @NonNull TextView tvModeBadge) {
    this.rootView = rootView;
    this.btnContinueSession = btnContinueSession;
    this.btnDeleteSession = btnDeleteSession;
    this.btnEditLot = btnEditLot;
    this.btnNewSamplingOnLot = btnNewSamplingOnLot;
    this.btnViewHeatmap = btnViewHeatmap;
    this.cbSelectSession = cbSelectSession;
    this.tvDateTime = tvDateTime;
    this.tvEstName = tvEstName;
    this.tvLotName = tvLotName;
    this.tvMetrics = tvMetrics;
    this.tvModeBadge = tvModeBadge;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHistorySessionBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the card's XML layout params are not resolved against a container, which
    // can matter for its margins inside a list.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHistorySessionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false and attaches manually, so bind always receives the card root
    // and never the parent.
    View root = inflater.inflate(R.layout.item_history_session, parent, false);
    if (attachToParent) {
      // With attachToParent true, parent must be non-null or this line throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHistorySessionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.btnContinueSession;
      // The found view is cast to the declared type on assignment, so a view of another class
      // under this id throws ClassCastException instead of a missing-id error.
      MaterialButton btnContinueSession = ViewBindings.findChildViewById(rootView, id);
      if (btnContinueSession == null) {
        break missingId;
      }

      id = R.id.btnDeleteSession;
      ImageButton btnDeleteSession = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteSession == null) {
        break missingId;
      }

      id = R.id.btnEditLot;
      ImageButton btnEditLot = ViewBindings.findChildViewById(rootView, id);
      if (btnEditLot == null) {
        break missingId;
      }

      id = R.id.btnNewSamplingOnLot;
      ImageButton btnNewSamplingOnLot = ViewBindings.findChildViewById(rootView, id);
      if (btnNewSamplingOnLot == null) {
        break missingId;
      }

      id = R.id.btnViewHeatmap;
      MaterialButton btnViewHeatmap = ViewBindings.findChildViewById(rootView, id);
      if (btnViewHeatmap == null) {
        break missingId;
      }

      id = R.id.cbSelectSession;
      CheckBox cbSelectSession = ViewBindings.findChildViewById(rootView, id);
      if (cbSelectSession == null) {
        break missingId;
      }

      id = R.id.tvDateTime;
      TextView tvDateTime = ViewBindings.findChildViewById(rootView, id);
      if (tvDateTime == null) {
        break missingId;
      }

      id = R.id.tvEstName;
      TextView tvEstName = ViewBindings.findChildViewById(rootView, id);
      if (tvEstName == null) {
        break missingId;
      }

      id = R.id.tvLotName;
      TextView tvLotName = ViewBindings.findChildViewById(rootView, id);
      if (tvLotName == null) {
        break missingId;
      }

      id = R.id.tvMetrics;
      TextView tvMetrics = ViewBindings.findChildViewById(rootView, id);
      if (tvMetrics == null) {
        break missingId;
      }

      id = R.id.tvModeBadge;
      TextView tvModeBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvModeBadge == null) {
        break missingId;
      }

      // Casting to MaterialCardView requires bind to receive this layout's root; a different root
      // type throws ClassCastException after all lookups succeed.
      return new ItemHistorySessionBinding((MaterialCardView) rootView, btnContinueSession,
          btnDeleteSession, btnEditLot, btnNewSamplingOnLot, btnViewHeatmap, cbSelectSession,
          tvDateTime, tvEstName, tvLotName, tvMetrics, tvModeBadge);
    }
    // Example: if tvModeBadge is the only missing view, all ten earlier lookups succeed, id is
    // left as R.id.tvModeBadge, and its full package:type/name form is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
