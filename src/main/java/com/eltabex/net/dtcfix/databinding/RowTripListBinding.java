/*
 * Binds the row_trip_list layout, a LinearLayout holding four TextViews, to typed fields. The
 * inflate overloads create a row and pass it to bind, and bind also accepts an existing row view.
 * bind finds the TextViews in the order columnDuration, rowEngine, rowOther, startDate. It throws
 * a NullPointerException naming the first one missing, so a returned instance has all four set.
 */
package com.eltabex.net.dtcfix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltabex.net.dtcfix.R;

public final class RowTripListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView columnDuration;

  @NonNull
  public final TextView rowEngine;

  @NonNull
  public final TextView rowOther;

  @NonNull
  public final TextView startDate;

  /**
   * Only bind calls this, after each view has been found.
   */
  private RowTripListBinding(@NonNull LinearLayout rootView, @NonNull TextView columnDuration,
      @NonNull TextView rowEngine, @NonNull TextView rowOther, @NonNull TextView startDate) {
    this.rootView = rootView;
    this.columnDuration = columnDuration;
    this.rowEngine = rowEngine;
    this.rowOther = rowOther;
    this.startDate = startDate;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowTripListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowTripListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When a parent is given, it supplies layout params. Attaching is done separately so that the
    // inflated row, and not the parent, reaches bind.
    View root = inflater.inflate(R.layout.row_trip_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowTripListBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so the exception below can name the missing view.
    int id;
    // If rowOther is absent, the break happens with id equal to R.id.rowOther, and startDate is
    // never looked up.
    missingId: {
      id = R.id.columnDuration;
      TextView columnDuration = ViewBindings.findChildViewById(rootView, id);
      if (columnDuration == null) {
        break missingId;
      }

      id = R.id.rowEngine;
      TextView rowEngine = ViewBindings.findChildViewById(rootView, id);
      if (rowEngine == null) {
        break missingId;
      }

      id = R.id.rowOther;
      TextView rowOther = ViewBindings.findChildViewById(rootView, id);
      if (rowOther == null) {
        break missingId;
      }

      id = R.id.startDate;
      TextView startDate = ViewBindings.findChildViewById(rootView, id);
      if (startDate == null) {
        break missingId;
      }

      // Throws ClassCastException when the row's root is not a LinearLayout.
      return new RowTripListBinding((LinearLayout) rootView, columnDuration, rowEngine, rowOther,
          startDate);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
