/*
 * Gives typed access to the views of the activity_profiles layout, so callers need no lookups of
 * their own. Both inflate methods build the view tree from that layout and pass its root to bind.
 * bind finds ten descendant views by id and builds the object only when every one is present;
 * otherwise it throws. An instance is never changed after it is built, and getRoot returns the
 * same root that bind received.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.peltetra.app.R;

public final class ActivityProfilesBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Every public field is final and is set once by the constructor, so callers can keep these
   * references for as long as they keep the binding.
   */
  @NonNull
  public final MaterialButton btnAddProfile;

  @NonNull
  public final ImageButton btnMenu;

  @NonNull
  public final LinearLayout cardDisclaimer;

  @NonNull
  public final LinearLayout cardHelp;

  @NonNull
  public final ConstraintLayout headerBar;

  @NonNull
  public final ImageView ivBtIcon;

  @NonNull
  public final ImageView ivGpsIcon;

  @NonNull
  public final RecyclerView rvProfiles;

  @NonNull
  public final TextView tvBatteryStatus;

  @NonNull
  public final TextView tvHeaderTitle;

  /**
   * The constructor is private, so bind is the only way to get an instance. That is what
   * guarantees that no field is null.
   */
  private ActivityProfilesBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnAddProfile, @NonNull ImageButton btnMenu,
      @NonNull LinearLayout cardDisclaimer, @NonNull LinearLayout cardHelp,
      @NonNull ConstraintLayout headerBar, @NonNull ImageView ivBtIcon,
      @NonNull ImageView ivGpsIcon, @NonNull RecyclerView rvProfiles,
      @NonNull TextView tvBatteryStatus, @NonNull TextView tvHeaderTitle) {
    this.rootView = rootView;
    this.btnAddProfile = btnAddProfile;
    this.btnMenu = btnMenu;
    this.cardDisclaimer = cardDisclaimer;
    this.cardHelp = cardHelp;
    this.headerBar = headerBar;
    this.ivBtIcon = ivBtIcon;
    this.ivGpsIcon = ivGpsIcon;
    this.rvProfiles = rvProfiles;
    this.tvBatteryStatus = tvBatteryStatus;
    this.tvHeaderTitle = tvHeaderTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProfilesBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container and is attached to
    // nothing, so the caller must add it to a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfilesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes inflate return the layout root rather than the
    // parent, which bind needs, while the parent still supplies layout parameters.
    View root = inflater.inflate(R.layout.activity_profiles, parent, false);
    // When attachToParent is true, parent must not be null; otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProfilesBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the exception.
    int id;
    // Breaking out of this labeled block skips the constructor and falls through to the throw,
    // with id still holding the lookup that failed. If several views are missing, only the first
    // in this order is reported.
    missingId: {
      id = R.id.btnAddProfile;
      // findChildViewById searches the descendants of rootView, not rootView itself, so an id
      // placed on the root element would not be found.
      MaterialButton btnAddProfile = ViewBindings.findChildViewById(rootView, id);
      if (btnAddProfile == null) {
        break missingId;
      }

      id = R.id.btnMenu;
      ImageButton btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.cardDisclaimer;
      LinearLayout cardDisclaimer = ViewBindings.findChildViewById(rootView, id);
      if (cardDisclaimer == null) {
        break missingId;
      }

      id = R.id.cardHelp;
      LinearLayout cardHelp = ViewBindings.findChildViewById(rootView, id);
      if (cardHelp == null) {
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

      id = R.id.rvProfiles;
      RecyclerView rvProfiles = ViewBindings.findChildViewById(rootView, id);
      if (rvProfiles == null) {
        break missingId;
      }

      id = R.id.tvBatteryStatus;
      TextView tvBatteryStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvBatteryStatus == null) {
        break missingId;
      }

      id = R.id.tvHeaderTitle;
      TextView tvHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderTitle == null) {
        break missingId;
      }

      // This cast assumes the layout's root element is a ConstraintLayout. Any other root type
      // fails here with ClassCastException, even after all ten lookups succeed.
      return new ActivityProfilesBinding((ConstraintLayout) rootView, btnAddProfile, btnMenu,
          cardDisclaimer, cardHelp, headerBar, ivBtIcon, ivGpsIcon, rvProfiles, tvBatteryStatus,
          tvHeaderTitle);
    }
    // getResourceName gives the full package:type/entry form. For example, a missing rvProfiles
    // gives a message that ends in id/rvProfiles.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
