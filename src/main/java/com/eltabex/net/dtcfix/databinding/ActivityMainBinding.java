/*
 * Binds the views of the activity_main layout so the screen can reach them as typed fields.
 * inflate builds the tree from the layout resource and hands its root to bind, which checks 27
 * required children by id, in a fixed order, before constructing the object. The root must be a
 * ConstraintLayout and is held twice: privately as the value of getRoot and publicly as container.
 * Every other public field comes from its own id lookup. No instance exists unless all lookups
 * succeed, so callers never meet a null field.
 */
package com.eltabex.net.dtcfix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltabex.net.dtcfix.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Returned by getRoot, whose override narrows the View type of the ViewBinding interface to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton buttonBaglan;

  /**
   * Not looked up by id: bind assigns it the root itself, so container and getRoot() refer to the
   * same view.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final FloatingActionButton fabYardim;

  @NonNull
  public final ImageView imageBaglan;

  @NonNull
  public final LinearLayout imageBaglanBackground;

  @NonNull
  public final ImageView imageBcm;

  @NonNull
  public final ImageView imageBrakes;

  @NonNull
  public final ImageView imageData;

  @NonNull
  public final ImageView imageDpf;

  @NonNull
  public final ImageView imageEngine;

  @NonNull
  public final ImageView imageEngine03;

  @NonNull
  public final ImageView imageEngine03Body;

  @NonNull
  public final ImageView imageEngine03Brakes;

  @NonNull
  public final ImageView imageEngine03Transmission;

  @NonNull
  public final ImageView imageEngine03UNetwork;

  @NonNull
  public final ImageView imageEngine07;

  @NonNull
  public final ImageView imageSteering;

  @NonNull
  public final ImageView imageTransmission;

  @NonNull
  public final BottomNavigationView navigation;

  @NonNull
  public final TextView textBaglantiCihazi;

  @NonNull
  public final TextView textBaglantiTipi;

  @NonNull
  public final TextView textMarka;

  @NonNull
  public final TextView textModel;

  @NonNull
  public final TextView textTip;

  @NonNull
  public final TextView textVin;

  @NonNull
  public final TextView textYil;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Found by its vehicle_view id below the root, so the layout must hold a LinearLayout with that
   * id.
   */
  @NonNull
  public final LinearLayout vehicleView;

  /**
   * Argument order matches field order and the order of lookups in bind. Many parameters share the
   * ImageView or TextView type, so swapping two of them in a call would still compile but put
   * views in the wrong fields.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton buttonBaglan, @NonNull ConstraintLayout container,
      @NonNull FloatingActionButton fabYardim, @NonNull ImageView imageBaglan,
      @NonNull LinearLayout imageBaglanBackground, @NonNull ImageView imageBcm,
      @NonNull ImageView imageBrakes, @NonNull ImageView imageData, @NonNull ImageView imageDpf,
      @NonNull ImageView imageEngine, @NonNull ImageView imageEngine03,
      @NonNull ImageView imageEngine03Body, @NonNull ImageView imageEngine03Brakes,
      @NonNull ImageView imageEngine03Transmission, @NonNull ImageView imageEngine03UNetwork,
      @NonNull ImageView imageEngine07, @NonNull ImageView imageSteering,
      @NonNull ImageView imageTransmission, @NonNull BottomNavigationView navigation,
      @NonNull TextView textBaglantiCihazi, @NonNull TextView textBaglantiTipi,
      @NonNull TextView textMarka, @NonNull TextView textModel, @NonNull TextView textTip,
      @NonNull TextView textVin, @NonNull TextView textYil, @NonNull Toolbar toolbar,
      @NonNull LinearLayout vehicleView) {
    this.rootView = rootView;
    this.buttonBaglan = buttonBaglan;
    this.container = container;
    this.fabYardim = fabYardim;
    this.imageBaglan = imageBaglan;
    this.imageBaglanBackground = imageBaglanBackground;
    this.imageBcm = imageBcm;
    this.imageBrakes = imageBrakes;
    this.imageData = imageData;
    this.imageDpf = imageDpf;
    this.imageEngine = imageEngine;
    this.imageEngine03 = imageEngine03;
    this.imageEngine03Body = imageEngine03Body;
    this.imageEngine03Brakes = imageEngine03Brakes;
    this.imageEngine03Transmission = imageEngine03Transmission;
    this.imageEngine03UNetwork = imageEngine03UNetwork;
    this.imageEngine07 = imageEngine07;
    this.imageSteering = imageSteering;
    this.imageTransmission = imageTransmission;
    this.navigation = navigation;
    this.textBaglantiCihazi = textBaglantiCihazi;
    this.textBaglantiTipi = textBaglantiTipi;
    this.textMarka = textMarka;
    this.textModel = textModel;
    this.textTip = textTip;
    this.textVin = textVin;
    this.textYil = textYil;
    this.toolbar = toolbar;
    this.vehicleView = vehicleView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and stays detached; the
    // caller places getRoot() wherever it is needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false lets the inflater build the root's layout params
    // for that parent without adding it. The attach step below then needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // Lookups follow the field order, and the first absent id ends the block. For example, a
    // layout missing both toolbar and text_vin reports only text_vin, which is checked earlier.
    missingId: {
      id = R.id.button_baglan;
      AppCompatButton buttonBaglan = ViewBindings.findChildViewById(rootView, id);
      if (buttonBaglan == null) {
        break missingId;
      }

      // findChildViewById never matches the root itself, so container is a cast of the root. A
      // root of the wrong type fails here with ClassCastException, unless button_baglan was
      // already missing, in which case the missing-view error is thrown instead.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.fab_yardim;
      // The generic result is cast on assignment, so a view that has this id but a different class
      // throws ClassCastException here instead of being reported as missing.
      FloatingActionButton fabYardim = ViewBindings.findChildViewById(rootView, id);
      if (fabYardim == null) {
        break missingId;
      }

      id = R.id.image_baglan;
      // The search walks the root's children in order and returns the first match, so if two
      // descendants share an id, the earlier one in child order is bound.
      ImageView imageBaglan = ViewBindings.findChildViewById(rootView, id);
      if (imageBaglan == null) {
        break missingId;
      }

      id = R.id.image_baglan_background;
      LinearLayout imageBaglanBackground = ViewBindings.findChildViewById(rootView, id);
      if (imageBaglanBackground == null) {
        break missingId;
      }

      id = R.id.image_bcm;
      ImageView imageBcm = ViewBindings.findChildViewById(rootView, id);
      if (imageBcm == null) {
        break missingId;
      }

      id = R.id.image_brakes;
      ImageView imageBrakes = ViewBindings.findChildViewById(rootView, id);
      if (imageBrakes == null) {
        break missingId;
      }

      id = R.id.image_data;
      ImageView imageData = ViewBindings.findChildViewById(rootView, id);
      if (imageData == null) {
        break missingId;
      }

      id = R.id.image_dpf;
      ImageView imageDpf = ViewBindings.findChildViewById(rootView, id);
      if (imageDpf == null) {
        break missingId;
      }

      id = R.id.image_engine;
      ImageView imageEngine = ViewBindings.findChildViewById(rootView, id);
      if (imageEngine == null) {
        break missingId;
      }

      // Each image_engine_03 id is a separate view, and the layout needs all of them; one absent
      // entry stops the whole binding.
      id = R.id.image_engine_03;
      ImageView imageEngine03 = ViewBindings.findChildViewById(rootView, id);
      if (imageEngine03 == null) {
        break missingId;
      }

      id = R.id.image_engine_03_body;
      ImageView imageEngine03Body = ViewBindings.findChildViewById(rootView, id);
      if (imageEngine03Body == null) {
        break missingId;
      }

      id = R.id.image_engine_03_brakes;
      ImageView imageEngine03Brakes = ViewBindings.findChildViewById(rootView, id);
      if (imageEngine03Brakes == null) {
        break missingId;
      }

      id = R.id.image_engine_03_transmission;
      ImageView imageEngine03Transmission = ViewBindings.findChildViewById(rootView, id);
      if (imageEngine03Transmission == null) {
        break missingId;
      }

      id = R.id.image_engine_03_u_network;
      ImageView imageEngine03UNetwork = ViewBindings.findChildViewById(rootView, id);
      if (imageEngine03UNetwork == null) {
        break missingId;
      }

      id = R.id.image_engine_07;
      ImageView imageEngine07 = ViewBindings.findChildViewById(rootView, id);
      if (imageEngine07 == null) {
        break missingId;
      }

      id = R.id.image_steering;
      ImageView imageSteering = ViewBindings.findChildViewById(rootView, id);
      if (imageSteering == null) {
        break missingId;
      }

      id = R.id.image_transmission;
      ImageView imageTransmission = ViewBindings.findChildViewById(rootView, id);
      if (imageTransmission == null) {
        break missingId;
      }

      id = R.id.navigation;
      // navigation must be a Material BottomNavigationView or a subclass of it for this assignment
      // to pass.
      BottomNavigationView navigation = ViewBindings.findChildViewById(rootView, id);
      if (navigation == null) {
        break missingId;
      }

      id = R.id.text_baglanti_cihazi;
      TextView textBaglantiCihazi = ViewBindings.findChildViewById(rootView, id);
      if (textBaglantiCihazi == null) {
        break missingId;
      }

      id = R.id.text_baglanti_tipi;
      TextView textBaglantiTipi = ViewBindings.findChildViewById(rootView, id);
      if (textBaglantiTipi == null) {
        break missingId;
      }

      id = R.id.text_marka;
      TextView textMarka = ViewBindings.findChildViewById(rootView, id);
      if (textMarka == null) {
        break missingId;
      }

      id = R.id.text_model;
      TextView textModel = ViewBindings.findChildViewById(rootView, id);
      if (textModel == null) {
        break missingId;
      }

      id = R.id.text_tip;
      TextView textTip = ViewBindings.findChildViewById(rootView, id);
      if (textTip == null) {
        break missingId;
      }

      id = R.id.text_vin;
      TextView textVin = ViewBindings.findChildViewById(rootView, id);
      if (textVin == null) {
        break missingId;
      }

      id = R.id.text_yil;
      TextView textYil = ViewBindings.findChildViewById(rootView, id);
      if (textYil == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Must be the androidx.appcompat Toolbar or a subclass. A platform android.widget.Toolbar
      // with this id fails the cast, because the two classes are unrelated.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.vehicle_view;
      LinearLayout vehicleView = ViewBindings.findChildViewById(rootView, id);
      if (vehicleView == null) {
        break missingId;
      }

      // Reached only after every lookup succeeded, so every argument is non-null. This cast of
      // rootView repeats the one made for container and cannot fail here.
      return new ActivityMainBinding((ConstraintLayout) rootView, buttonBaglan, container, fabYardim,
          imageBaglan, imageBaglanBackground, imageBcm, imageBrakes, imageData, imageDpf,
          imageEngine, imageEngine03, imageEngine03Body, imageEngine03Brakes,
          imageEngine03Transmission, imageEngine03UNetwork, imageEngine07, imageSteering,
          imageTransmission, navigation, textBaglantiCihazi, textBaglantiTipi, textMarka, textModel,
          textTip, textVin, textYil, toolbar, vehicleView);
    }
    // id still holds the last value assigned, which is the one whose lookup failed;
    // getResourceName gives its package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
