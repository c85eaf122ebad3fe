/*
 * Binds the views of the activity_gorsel layout. inflate builds it from the layout and passes the
 * root to bind, which looks up four required children by id and wraps them together with the root.
 * The root must be a LinearLayout and is held twice: as the private value of getRoot and as the
 * public vehicleView field.
 */
package com.eltabex.net.dtcfix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltabex.net.dtcfix.R;

public final class ActivityGorselBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView BTSTATUS;

  @NonNull
  public final AppCompatButton BTSTATUSBUTTON;

  @NonNull
  public final TextView OBDSTATUS;

  @NonNull
  public final TableLayout dataTable;

  /**
   * Same object as the root; bind fills it by casting the root, not by an id lookup.
   */
  @NonNull
  public final LinearLayout vehicleView;

  private ActivityGorselBinding(@NonNull LinearLayout rootView, @NonNull TextView BTSTATUS,
      @NonNull AppCompatButton BTSTATUSBUTTON, @NonNull TextView OBDSTATUS,
      @NonNull TableLayout dataTable, @NonNull LinearLayout vehicleView) {
    this.rootView = rootView;
    this.BTSTATUS = BTSTATUS;
    this.BTSTATUSBUTTON = BTSTATUSBUTTON;
    this.OBDSTATUS = OBDSTATUS;
    this.dataTable = dataTable;
    this.vehicleView = vehicleView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGorselBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGorselBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here so the inflater only uses the parent for layout params. Attaching
    // happens next, so attachToParent true with a null parent fails there.
    View root = inflater.inflate(R.layout.activity_gorsel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGorselBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // Checks run in field order, and the first null leaves the block, so the message names only
    // that view even if later ones are also absent.
    missingId: {
      id = R.id.BT_STATUS;
      TextView BTSTATUS = ViewBindings.findChildViewById(rootView, id);
      if (BTSTATUS == null) {
        break missingId;
      }

      id = R.id.BT_STATUS_BUTTON;
      AppCompatButton BTSTATUSBUTTON = ViewBindings.findChildViewById(rootView, id);
      if (BTSTATUSBUTTON == null) {
        break missingId;
      }

      id = R.id.OBD_STATUS;
      TextView OBDSTATUS = ViewBindings.findChildViewById(rootView, id);
      if (OBDSTATUS == null) {
        break missingId;
      }

      id = R.id.data_table;
      TableLayout dataTable = ViewBindings.findChildViewById(rootView, id);
      if (dataTable == null) {
        break missingId;
      }

      // findChildViewById searches below the root and never matches the root itself, so
      // vehicleView is taken straight from it. A root that is not a LinearLayout throws
      // ClassCastException here.
      LinearLayout vehicleView = (LinearLayout) rootView;

      return new ActivityGorselBinding((LinearLayout) rootView, BTSTATUS, BTSTATUSBUTTON,
          OBDSTATUS, dataTable, vehicleView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
