/*
 * Wraps the content_main_dtc layout and holds its ConstraintLayout root, one TextView and five
 * MaterialSpinner views as fields. Callers either inflate the layout through an inflate overload,
 * which ends in bind, or pass an already inflated view straight to bind. bind looks up each child
 * by id and throws at the first one that is absent, so a returned instance has every field set.
 */
package com.eltabex.net.dtcfix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltabex.net.dtcfix.R;
import com.jaredrummler.materialspinner.MaterialSpinner;

public final class ContentMainDtcBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView sonuclar;

  @NonNull
  public final MaterialSpinner spinner1;

  @NonNull
  public final MaterialSpinner spinner2;

  @NonNull
  public final MaterialSpinner spinner3;

  @NonNull
  public final MaterialSpinner spinner4;

  @NonNull
  public final MaterialSpinner spinner5;

  /**
   * Private, so bind is the only way to create an instance, and it calls this only after every
   * lookup has succeeded.
   */
  private ContentMainDtcBinding(@NonNull ConstraintLayout rootView, @NonNull TextView sonuclar,
      @NonNull MaterialSpinner spinner1, @NonNull MaterialSpinner spinner2,
      @NonNull MaterialSpinner spinner3, @NonNull MaterialSpinner spinner4,
      @NonNull MaterialSpinner spinner5) {
    this.rootView = rootView;
    this.sonuclar = sonuclar;
    this.spinner1 = spinner1;
    this.spinner2 = spinner2;
    this.spinner3 = spinner3;
    this.spinner4 = spinner4;
    this.spinner5 = spinner5;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentMainDtcBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentMainDtcBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false matters here: with true, LayoutInflater returns the parent instead of the
    // inflated view, and bind would then search and cast the wrong view. A true attachToParent
    // needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.content_main_dtc, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentMainDtcBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so the exception below can name the missing view.
    int id;
    // Lookups run in field order and stop at the first miss: if spinner3 is absent, id still holds
    // R.id.spinner3 at the break, and spinner4 and spinner5 are never looked for.
    missingId: {
      id = R.id.sonuclar;
      TextView sonuclar = ViewBindings.findChildViewById(rootView, id);
      if (sonuclar == null) {
        break missingId;
      }

      id = R.id.spinner1;
      MaterialSpinner spinner1 = ViewBindings.findChildViewById(rootView, id);
      if (spinner1 == null) {
        break missingId;
      }

      id = R.id.spinner2;
      MaterialSpinner spinner2 = ViewBindings.findChildViewById(rootView, id);
      if (spinner2 == null) {
        break missingId;
      }

      id = R.id.spinner3;
      MaterialSpinner spinner3 = ViewBindings.findChildViewById(rootView, id);
      if (spinner3 == null) {
        break missingId;
      }

      id = R.id.spinner4;
      MaterialSpinner spinner4 = ViewBindings.findChildViewById(rootView, id);
      if (spinner4 == null) {
        break missingId;
      }

      id = R.id.spinner5;
      MaterialSpinner spinner5 = ViewBindings.findChildViewById(rootView, id);
      if (spinner5 == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the view given to bind is not a ConstraintLayout.
      return new ContentMainDtcBinding((ConstraintLayout) rootView, sonuclar, spinner1, spinner2,
          spinner3, spinner4, spinner5);
    }
    // getResourceName returns the full package:type/entry name, so the message names the view
    // (ending in id/spinner3, say) rather than showing a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
