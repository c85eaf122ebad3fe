/*
 * Wraps the activity_dtc layout, whose root must be a DrawerLayout; no child views are looked up.
 * inflate builds the layout and bind only checks and casts its root.
 */
package com.eltabex.net.dtcfix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;

import com.eltabex.net.dtcfix.R;

public final class ActivityDtcBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  private ActivityDtcBinding(@NonNull DrawerLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDtcBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDtcBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_dtc, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDtcBinding bind(@NonNull View rootView) {
    // There are no children to look up, so the only check is for a null root. A root of another
    // type fails at the cast below with ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ActivityDtcBinding((DrawerLayout) rootView);
  }
}
