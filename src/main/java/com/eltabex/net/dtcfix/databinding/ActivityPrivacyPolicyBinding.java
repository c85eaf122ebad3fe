/*
 * Binds the activity_privacy_policy layout. inflate builds the tree, and bind requires a
 * RelativeLayout root holding a TextView with id sozlesme, returning both or throwing.
 */
package com.eltabex.net.dtcfix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltabex.net.dtcfix.R;

public final class ActivityPrivacyPolicyBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView sozlesme;

  private ActivityPrivacyPolicyBinding(@NonNull RelativeLayout rootView, @NonNull TextView sozlesme) {
    this.rootView = rootView;
    this.sozlesme = sozlesme;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root is neither attached nor given layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; with attachToParent true it must be non-null,
    // since addView is called on it next.
    View root = inflater.inflate(R.layout.activity_privacy_policy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPrivacyPolicyBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.sozlesme;
      // A single lookup below the root: if no sozlesme view is found, the block is left and the
      // message names that id.
      TextView sozlesme = ViewBindings.findChildViewById(rootView, id);
      if (sozlesme == null) {
        break missingId;
      }

      // The cast runs only after the lookup succeeds, so a root of another type throws
      // ClassCastException instead of the missing-view error.
      return new ActivityPrivacyPolicyBinding((RelativeLayout) rootView, sozlesme);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
