/*
 * Binds the views of the activity_dpf layout to typed fields. inflate builds the view tree from
 * that layout and hands its root to bind. bind looks up each required child by id and either
 * returns one object holding all of them or throws. The root must be a ConstraintLayout, and the
 * private constructor sets every child field once from values bind has already checked, so a
 * caller holding an instance can use each field without null checks.
 */
package com.eltabex.net.dtcfix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltabex.net.dtcfix.R;
import com.dravitor.gruzer.gaugelibrary.DpfGauge;
import com.dravitor.gruzer.gaugelibrary.EgtGauge;
import com.dravitor.gruzer.gaugelibrary.MenzilGauge;

public final class ActivityDpfBinding implements ViewBinding {
  /**
   * Kept private and reached through getRoot, which returns it typed as ConstraintLayout instead
   * of plain View.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton buttonDpfBaglan;

  @NonNull
  public final DpfGauge dpfGauge;

  @NonNull
  public final EgtGauge egtGauge;

  @NonNull
  public final RelativeLayout katman1;

  @NonNull
  public final RelativeLayout katman2;

  @NonNull
  public final MenzilGauge menzilGauge;

  @NonNull
  public final TextView textDpfTest;

  /**
   * Private, so instances come only from bind after all seven lookups have succeeded.
   */
  private ActivityDpfBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton buttonDpfBaglan, @NonNull DpfGauge dpfGauge,
      @NonNull EgtGauge egtGauge, @NonNull RelativeLayout katman1,
      @NonNull RelativeLayout katman2, @NonNull MenzilGauge menzilGauge,
      @NonNull TextView textDpfTest) {
    this.rootView = rootView;
    this.buttonDpfBaglan = buttonDpfBaglan;
    this.dpfGauge = dpfGauge;
    this.egtGauge = egtGauge;
    this.katman1 = katman1;
    this.katman2 = katman2;
    this.menzilGauge = menzilGauge;
    this.textDpfTest = textDpfTest;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDpfBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDpfBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attach set to false so the inflater can still build layout params
    // for it. Attaching, when asked for, happens next and then needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_dpf, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDpfBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // Lookups run in field order and stop at the first null, so when several views are absent only
    // the first one in this order is named.
    missingId: {
      id = R.id.button_dpf_baglan;
      AppCompatButton buttonDpfBaglan = ViewBindings.findChildViewById(rootView, id);
      if (buttonDpfBaglan == null) {
        break missingId;
      }

      id = R.id.dpfGauge;
      DpfGauge dpfGauge = ViewBindings.findChildViewById(rootView, id);
      if (dpfGauge == null) {
        break missingId;
      }

      id = R.id.egtGauge;
      EgtGauge egtGauge = ViewBindings.findChildViewById(rootView, id);
      if (egtGauge == null) {
        break missingId;
      }

      id = R.id.katman1;
      RelativeLayout katman1 = ViewBindings.findChildViewById(rootView, id);
      if (katman1 == null) {
        break missingId;
      }

      id = R.id.katman2;
      RelativeLayout katman2 = ViewBindings.findChildViewById(rootView, id);
      if (katman2 == null) {
        break missingId;
      }

      id = R.id.menzilGauge;
      MenzilGauge menzilGauge = ViewBindings.findChildViewById(rootView, id);
      if (menzilGauge == null) {
        break missingId;
      }

      id = R.id.text_dpf_test;
      TextView textDpfTest = ViewBindings.findChildViewById(rootView, id);
      if (textDpfTest == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the given view is not a ConstraintLayout, even when
      // every child was found.
      return new ActivityDpfBinding((ConstraintLayout) rootView, buttonDpfBaglan, dpfGauge,
          egtGauge, katman1, katman2, menzilGauge, textDpfTest);
    }
    // getResourceName turns the numeric id into its package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
