/*
 * Gives typed access to the four views of the activity_sampling layout, whose root is a
 * RelativeLayout. The inflate methods build the tree and hand its root to bind. bind resolves each
 * child by id and either returns a complete, unchanging binding or throws an exception naming the
 * first missing view.
 */
package com.peltetra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.peltetra.app.R;

import org.osmdroid.views.MapView;

public final class ActivitySamplingBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MaterialButton btnSkipPoint;

  @NonNull
  public final MapView mapView;

  @NonNull
  public final TextView tvDistance;

  @NonNull
  public final TextView tvTargetInfo;

  /**
   * The constructor is private, so bind is the only way to get an instance, and its checks
   * guarantee all four fields are non-null.
   */
  private ActivitySamplingBinding(@NonNull RelativeLayout rootView,
      @NonNull MaterialButton btnSkipPoint, @NonNull MapView mapView, @NonNull TextView tvDistance,
      @NonNull TextView tvTargetInfo) {
    this.rootView = rootView;
    this.btnSkipPoint = btnSkipPoint;
    this.mapView = mapView;
    this.tvDistance = tvDistance;
    this.tvTargetInfo = tvTargetInfo;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySamplingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySamplingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching makes inflate return the layout root for bind. When
    // attachToParent is true, a null parent throws NullPointerException on addView.
    View root = inflater.inflate(R.layout.activity_sampling, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySamplingBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the exception.
    int id;
    // Lookups stop at the first null. The break then leaves id set to that view's id for the error
    // message.
    missingId: {
      id = R.id.btnSkipPoint;
      MaterialButton btnSkipPoint = ViewBindings.findChildViewById(rootView, id);
      if (btnSkipPoint == null) {
        break missingId;
      }

      id = R.id.mapView;
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.tvDistance;
      TextView tvDistance = ViewBindings.findChildViewById(rootView, id);
      if (tvDistance == null) {
        break missingId;
      }

      id = R.id.tvTargetInfo;
      TextView tvTargetInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvTargetInfo == null) {
        break missingId;
      }

      // The root must be a RelativeLayout, or this cast throws ClassCastException.
      return new ActivitySamplingBinding((RelativeLayout) rootView, btnSkipPoint, mapView,
          tvDistance, tvTargetInfo);
    }
    // getResourceName gives a readable package:type/entry name, for example ending in id/mapView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
