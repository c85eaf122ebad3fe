/*
 * Binds the fragment_privacy_policy layout, whose root is a ParallaxLinearLayout, to typed fields
 * for a CheckBox and for the root itself. The inflate overloads create the view and pass it to
 * bind. bind throws if the CheckBox is absent and otherwise builds the object.
 */
package com.eltabex.net.dtcfix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltabex.net.dtcfix.R;

import io.github.dreierf.materialintroscreen.parallax.ParallaxLinearLayout;

public final class FragmentPrivacyPolicyBinding implements ViewBinding {
  @NonNull
  private final ParallaxLinearLayout rootView;

  @NonNull
  public final CheckBox checkBox;

  /**
   * Holds the same object as rootView, exposed publicly under this name.
   */
  @NonNull
  public final ParallaxLinearLayout slideBackground;

  private FragmentPrivacyPolicyBinding(@NonNull ParallaxLinearLayout rootView,
      @NonNull CheckBox checkBox, @NonNull ParallaxLinearLayout slideBackground) {
    this.rootView = rootView;
    this.checkBox = checkBox;
    this.slideBackground = slideBackground;
  }

  @Override
  @NonNull
  public ParallaxLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached so that the returned view is the layout root. addView below
    // attaches it when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_privacy_policy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPrivacyPolicyBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so the exception below can name the missing view.
    int id;
    missingId: {
      id = R.id.checkBox;
      CheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      // Taken from rootView by a cast rather than looked up, because findChildViewById searches
      // only below the given view and would never return the root itself.
      ParallaxLinearLayout slideBackground = (ParallaxLinearLayout) rootView;

      return new FragmentPrivacyPolicyBinding((ParallaxLinearLayout) rootView, checkBox,
          slideBackground);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
