/*
 * Gives typed access to the activity_splash layout: its RelativeLayout root and one image view.
 * inflate builds the tree and calls bind. bind returns a binding only when the image view is found
 * and throws an exception naming its id otherwise.
 */
package com.peltetra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peltetra.app.R;

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView ivSplash;

  private ActivitySplashBinding(@NonNull RelativeLayout rootView, @NonNull ImageView ivSplash) {
    this.rootView = rootView;
    this.ivSplash = ivSplash;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the layout root. Attaching is left to the flag
    // below, and a true flag with a null parent fails on addView.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // The looked-up id is kept so that a missing view can be named in the exception.
    int id;
    // The labeled block keeps the same structure as the multi-view bindings, even with a single
    // lookup: a break skips the return and reaches the throw.
    missingId: {
      id = R.id.ivSplash;
      ImageView ivSplash = ViewBindings.findChildViewById(rootView, id);
      if (ivSplash == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout, so any other root type throws ClassCastException.
      return new ActivitySplashBinding((RelativeLayout) rootView, ivSplash);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
