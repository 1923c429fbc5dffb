/*
 * Holds typed references to the views of contarch_settings_fragment: an enable checkbox, a save
 * button and four settings. Each setting is shown as a LinearLayout row paired with a TextView
 * that holds its value. Instances come from inflate, which builds the tree from the layout, or
 * from bind, which wraps an existing tree. Every overload ends in ViewDataBinding, using
 * DataBindingUtil's default component unless one is passed.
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

public abstract class ContarchSettingsFragmentBinding extends ViewDataBinding {
  @NonNull
  public final CheckBox programEnable;

  /**
   * Row layouts and value texts pair up by name, one pair per setting; for example,
   * settingsRssiThresholdLayout goes with settingsRssiThreshValue, whose name is shortened. When
   * adding a setting, add both halves of its pair.
   */
  @NonNull
  public final LinearLayout settingsRssiHysteresisLayout;

  @NonNull
  public final TextView settingsRssiHysteresisValue;

  @NonNull
  public final TextView settingsRssiThreshValue;

  @NonNull
  public final LinearLayout settingsRssiThresholdLayout;

  @NonNull
  public final Button settingsSave;

  @NonNull
  public final LinearLayout settingsTimeInLayout;

  @NonNull
  public final TextView settingsTimeInValue;

  @NonNull
  public final LinearLayout settingsTimeOutLayout;

  @NonNull
  public final TextView settingsTimeOutValue;

  /**
   * A subclass must pass the views in exactly this parameter order. Four TextViews and four
   * LinearLayouts share types, so swapping two of them still compiles and ties a field to the
   * wrong view.
   */
  protected ContarchSettingsFragmentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, CheckBox programEnable, LinearLayout settingsRssiHysteresisLayout,
      TextView settingsRssiHysteresisValue, TextView settingsRssiThreshValue,
      LinearLayout settingsRssiThresholdLayout, Button settingsSave,
      LinearLayout settingsTimeInLayout, TextView settingsTimeInValue,
      LinearLayout settingsTimeOutLayout, TextView settingsTimeOutValue) {
    super(_bindingComponent, _root, _localFieldCount);
    this.programEnable = programEnable;
    this.settingsRssiHysteresisLayout = settingsRssiHysteresisLayout;
    this.settingsRssiHysteresisValue = settingsRssiHysteresisValue;
    this.settingsRssiThreshValue = settingsRssiThreshValue;
    this.settingsRssiThresholdLayout = settingsRssiThresholdLayout;
    this.settingsSave = settingsSave;
    this.settingsTimeInLayout = settingsTimeInLayout;
    this.settingsTimeInValue = settingsTimeInValue;
    this.settingsTimeOutLayout = settingsTimeOutLayout;
    this.settingsTimeOutValue = settingsTimeOutValue;
  }

  /**
   * attachToRoot true adds the new tree to root. False only borrows root's layout parameters, and
   * only when root is not null.
   */
  @NonNull
  public static ContarchSettingsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ContarchSettingsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ContarchSettingsFragmentBinding>inflateInternal(inflater, R.layout.contarch_settings_fragment, root, attachToRoot, component);
  }

  @NonNull
  public static ContarchSettingsFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Passes a null parent and false, so the tree is detached and gets no parent layout parameters.
   */
  @NonNull
  @Deprecated
  public static ContarchSettingsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ContarchSettingsFragmentBinding>inflateInternal(inflater, R.layout.contarch_settings_fragment, null, false, component);
  }

  /**
   * Expects a view inflated from contarch_settings_fragment, and casts the returned binding to
   * this type.
   */
  public static ContarchSettingsFragmentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ContarchSettingsFragmentBinding bind(@NonNull View view, @Nullable Object component) {
    return (ContarchSettingsFragmentBinding)bind(component, view, R.layout.contarch_settings_fragment);
  }
}
