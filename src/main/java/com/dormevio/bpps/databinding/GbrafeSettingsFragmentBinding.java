/*
 * Holds typed references to the views of gbrafe_settings_fragment, a screen of CheckBox toggles, a
 * save button and thirteen settings. Each setting is shown as a LinearLayout row with a TextView
 * value. This abstract class declares the final view fields and the factory methods.
 * GbrafeSettingsFragmentBindingImpl subclasses it and fills the fields with the views it finds in
 * the layout. inflate builds the tree from the layout and bind wraps an existing one; both end in
 * ViewDataBinding with DataBindingUtil's default component unless one is passed.
 */
package com.dormevio.bpps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.dormevio.bpps.R;

public abstract class GbrafeSettingsFragmentBinding extends ViewDataBinding {
  /**
   * The fields are in alphabetical order, which is also the constructor's parameter order. There
   * are seven CheckBox fields. Fields ending in Layout and Value pair up by name, one pair per
   * setting, for example autoMeasureDurationLayout with autoMeasureDurationValue.
   */
  @NonNull
  public final CheckBox advertisingMode;

  @NonNull
  public final CheckBox autoMeasure;

  @NonNull
  public final CheckBox autoMeasureActivity;

  @NonNull
  public final LinearLayout autoMeasureActivityPeriodLayout;

  @NonNull
  public final TextView autoMeasureActivityPeriodValue;

  @NonNull
  public final CheckBox autoMeasureContinuous;

  @NonNull
  public final LinearLayout autoMeasureContinuousRemovedPauseLayout;

  @NonNull
  public final TextView autoMeasureContinuousRemovedPauseValue;

  @NonNull
  public final LinearLayout autoMeasureDurationLayout;

  @NonNull
  public final TextView autoMeasureDurationValue;

  @NonNull
  public final LinearLayout autoMeasureHrConfLayout;

  @NonNull
  public final TextView autoMeasureHrConfValue;

  @NonNull
  public final LinearLayout autoMeasurePauseFailedLayout;

  @NonNull
  public final TextView autoMeasurePauseFailedValue;

  @NonNull
  public final LinearLayout autoMeasurePauseSuccessLayout;

  @NonNull
  public final TextView autoMeasurePauseSuccessValue;

  @NonNull
  public final CheckBox autoMeasureSpo2;

  @NonNull
  public final LinearLayout autoMeasureSpo2ConfLayout;

  @NonNull
  public final TextView autoMeasureSpo2ConfValue;

  @NonNull
  public final CheckBox autoMeasureTmpr;

  @NonNull
  public final LinearLayout autoMeasureTmprPeriodLayout;

  @NonNull
  public final TextView autoMeasureTmprPeriodValue;

  @NonNull
  public final LinearLayout freefallDurationLayout;

  @NonNull
  public final TextView freefallDurationValue;

  @NonNull
  public final LinearLayout freefallThresholdLayout;

  @NonNull
  public final TextView freefallThresholdValue;

  @NonNull
  public final LinearLayout gbrafePollPeriodLayout;

  @NonNull
  public final TextView gbrafePollPeriodValue;

  @NonNull
  public final LinearLayout hitDurationLayout;

  @NonNull
  public final TextView hitDurationValue;

  @NonNull
  public final LinearLayout hitThresholdLayout;

  @NonNull
  public final TextView hitThresholdValue;

  @NonNull
  public final CheckBox programEnable;

  @NonNull
  public final Button settingsSave;

  /**
   * Takes 34 views in the same order as the fields. Thirteen LinearLayouts, thirteen TextViews and
   * seven CheckBoxes share types, so a swap between same-typed arguments compiles and ties a field
   * to the wrong view. Callers must keep this order exactly; GbrafeSettingsFragmentBindingImpl
   * does so by picking each argument by index from its bindings array.
   */
  protected GbrafeSettingsFragmentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, CheckBox advertisingMode, CheckBox autoMeasure,
      CheckBox autoMeasureActivity, LinearLayout autoMeasureActivityPeriodLayout,
      TextView autoMeasureActivityPeriodValue, CheckBox autoMeasureContinuous,
      LinearLayout autoMeasureContinuousRemovedPauseLayout,
      TextView autoMeasureContinuousRemovedPauseValue, LinearLayout autoMeasureDurationLayout,
      TextView autoMeasureDurationValue, LinearLayout autoMeasureHrConfLayout,
      TextView autoMeasureHrConfValue, LinearLayout autoMeasurePauseFailedLayout,
      TextView autoMeasurePauseFailedValue, LinearLayout autoMeasurePauseSuccessLayout,
      TextView autoMeasurePauseSuccessValue, CheckBox autoMeasureSpo2,
      LinearLayout autoMeasureSpo2ConfLayout, TextView autoMeasureSpo2ConfValue,
      CheckBox autoMeasureTmpr, LinearLayout autoMeasureTmprPeriodLayout,
      TextView autoMeasureTmprPeriodValue, LinearLayout freefallDurationLayout,
      TextView freefallDurationValue, LinearLayout freefallThresholdLayout,
      TextView freefallThresholdValue, LinearLayout gbrafePollPeriodLayout,
      TextView gbrafePollPeriodValue, LinearLayout hitDurationLayout, TextView hitDurationValue,
      LinearLayout hitThresholdLayout, TextView hitThresholdValue, CheckBox programEnable,
      Button settingsSave) {
    // _localFieldCount is the number of observable fields ViewDataBinding watches; the Impl passes
    // 0.
    super(_bindingComponent, _root, _localFieldCount);
    this.advertisingMode = advertisingMode;
    this.autoMeasure = autoMeasure;
    this.autoMeasureActivity = autoMeasureActivity;
    this.autoMeasureActivityPeriodLayout = autoMeasureActivityPeriodLayout;
    this.autoMeasureActivityPeriodValue = autoMeasureActivityPeriodValue;
    this.autoMeasureContinuous = autoMeasureContinuous;
    this.autoMeasureContinuousRemovedPauseLayout = autoMeasureContinuousRemovedPauseLayout;
    this.autoMeasureContinuousRemovedPauseValue = autoMeasureContinuousRemovedPauseValue;
    this.autoMeasureDurationLayout = autoMeasureDurationLayout;
    this.autoMeasureDurationValue = autoMeasureDurationValue;
    this.autoMeasureHrConfLayout = autoMeasureHrConfLayout;
    this.autoMeasureHrConfValue = autoMeasureHrConfValue;
    this.autoMeasurePauseFailedLayout = autoMeasurePauseFailedLayout;
    this.autoMeasurePauseFailedValue = autoMeasurePauseFailedValue;
    this.autoMeasurePauseSuccessLayout = autoMeasurePauseSuccessLayout;
    this.autoMeasurePauseSuccessValue = autoMeasurePauseSuccessValue;
    this.autoMeasureSpo2 = autoMeasureSpo2;
    this.autoMeasureSpo2ConfLayout = autoMeasureSpo2ConfLayout;
    this.autoMeasureSpo2ConfValue = autoMeasureSpo2ConfValue;
    this.autoMeasureTmpr = autoMeasureTmpr;
    this.autoMeasureTmprPeriodLayout = autoMeasureTmprPeriodLayout;
    this.autoMeasureTmprPeriodValue = autoMeasureTmprPeriodValue;
    this.freefallDurationLayout = freefallDurationLayout;
    this.freefallDurationValue = freefallDurationValue;
    this.freefallThresholdLayout = freefallThresholdLayout;
    this.freefallThresholdValue = freefallThresholdValue;
    this.gbrafePollPeriodLayout = gbrafePollPeriodLayout;
    this.gbrafePollPeriodValue = gbrafePollPeriodValue;
    this.hitDurationLayout = hitDurationLayout;
    this.hitDurationValue = hitDurationValue;
    this.hitThresholdLayout = hitThresholdLayout;
    this.hitThresholdValue = hitThresholdValue;
    this.programEnable = programEnable;
    this.settingsSave = settingsSave;
  }

  /**
   * attachToRoot true adds the new tree to root. False only uses a non-null root for layout
   * parameters.
   */
  @NonNull
  public static GbrafeSettingsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Hands the layout id and the component to inflateInternal; the component may be null.
   */
  @NonNull
  @Deprecated
  public static GbrafeSettingsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<GbrafeSettingsFragmentBinding>inflateInternal(inflater, R.layout.gbrafe_settings_fragment, root, attachToRoot, component);
  }

  @NonNull
  public static GbrafeSettingsFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Passes a null parent and false, so the returned tree is detached and the caller must attach
   * it.
   */
  @NonNull
  @Deprecated
  public static GbrafeSettingsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<GbrafeSettingsFragmentBinding>inflateInternal(inflater, R.layout.gbrafe_settings_fragment, null, false, component);
  }

  /**
   * The view must be the root of a tree built from gbrafe_settings_fragment, and the result is
   * cast to this type.
   */
  public static GbrafeSettingsFragmentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static GbrafeSettingsFragmentBinding bind(@NonNull View view, @Nullable Object component) {
    return (GbrafeSettingsFragmentBinding)bind(component, view, R.layout.gbrafe_settings_fragment);
  }
}
