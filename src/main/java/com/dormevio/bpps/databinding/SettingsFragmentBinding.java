/*
 * Exposes 37 views of the settings_fragment layout as typed, non-null fields, so a screen can read
 * and change the settings rows without calling findViewById. Most settings appear as a
 * LinearLayout row paired with a TextView that shows its value. Two rows hold a Switch instead,
 * and one Button completes the set. Every static inflate and bind factory passes the same layout
 * id to the data-binding library, which builds SettingsFragmentBindingImpl and hands the views it
 * finds to the protected constructor. The fields are final, so they are fixed once that
 * constructor returns.
 */
package com.dormevio.bpps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.dormevio.bpps.R;

/**
 * Abstract, so instances come from SettingsFragmentBindingImpl, which finds these views in the
 * inflated hierarchy. Callers reach it through the static factories at the end of the class.
 */
public abstract class SettingsFragmentBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout freefallDurationLayout;

  @NonNull
  public final TextView freefallDurationValue;

  @NonNull
  public final LinearLayout freefallThresholdLayout;

  @NonNull
  public final TextView freefallThresholdValue;

  @NonNull
  public final LinearLayout settingsBattActualityLayout;

  @NonNull
  public final TextView settingsBattActualityValue;

  @NonNull
  public final LinearLayout settingsBatterySendPeriodLayout;

  @NonNull
  public final TextView settingsBatterySendPeriodValue;

  @NonNull
  public final LinearLayout settingsBeaconNamespaceLayout;

  @NonNull
  public final TextView settingsBeaconNamespaceValue;

  /**
   * A Switch rather than a TextView: this setting is shown as an on/off toggle inside
   * settingsEventsAckLayout, not as a text value.
   */
  @NonNull
  public final Switch settingsEventsAck;

  @NonNull
  public final LinearLayout settingsEventsAckLayout;

  /**
   * Also a toggle, held inside settingsFreefallEnableLayout. The free-fall threshold and duration
   * rows are separate fields with their own value TextViews.
   */
  @NonNull
  public final Switch settingsFreefallEnable;

  @NonNull
  public final LinearLayout settingsFreefallEnableLayout;

  @NonNull
  public final LinearLayout settingsGasanActualityLayout;

  @NonNull
  public final TextView settingsGasanActualityValue;

  @NonNull
  public final LinearLayout settingsGashubLayout;

  @NonNull
  public final TextView settingsGashubValue;

  @NonNull
  public final LinearLayout settingsGbrafeLayout;

  @NonNull
  public final TextView settingsGbrafeValue;

  @NonNull
  public final LinearLayout settingsHrActualityLayout;

  @NonNull
  public final TextView settingsHrActualityValue;

  @NonNull
  public final LinearLayout settingsIdLayout;

  @NonNull
  public final TextView settingsIdValue;

  @NonNull
  public final LinearLayout settingsLocationPeriodLayout;

  @NonNull
  public final TextView settingsLocationPeriodValue;

  @NonNull
  public final LinearLayout settingsMoveThreshLayout;

  @NonNull
  public final TextView settingsMoveThreshValue;

  /**
   * The only Button among the fields. This class sets no click handling on it, so any action must
   * be attached by whoever holds the binding.
   */
  @NonNull
  public final Button settingsSave;

  @NonNull
  public final LinearLayout settingsServerLoginLayout;

  @NonNull
  public final TextView settingsServerLoginValue;

  @NonNull
  public final LinearLayout settingsServerPasswordLayout;

  @NonNull
  public final TextView settingsServerPasswordValue;

  @NonNull
  public final LinearLayout settingsServerSendPauseLayout;

  @NonNull
  public final TextView settingsServerSendPauseValue;

  @NonNull
  public final LinearLayout settingsServerUriLayout;

  @NonNull
  public final TextView settingsServerUriValue;

  /**
   * Parameters are sorted by name, in the same order as the fields, not in layout order.
   * SettingsFragmentBindingImpl relies on this order when it casts its bindings array, so adding
   * or reordering a view means changing both classes together. _localFieldCount tells the base
   * class how many observable fields to track.
   */
  protected SettingsFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout freefallDurationLayout, TextView freefallDurationValue,
      LinearLayout freefallThresholdLayout, TextView freefallThresholdValue,
      LinearLayout settingsBattActualityLayout, TextView settingsBattActualityValue,
      LinearLayout settingsBatterySendPeriodLayout, TextView settingsBatterySendPeriodValue,
      LinearLayout settingsBeaconNamespaceLayout, TextView settingsBeaconNamespaceValue,
      Switch settingsEventsAck, LinearLayout settingsEventsAckLayout, Switch settingsFreefallEnable,
      LinearLayout settingsFreefallEnableLayout, LinearLayout settingsGasanActualityLayout,
      TextView settingsGasanActualityValue, LinearLayout settingsGashubLayout,
      TextView settingsGashubValue, LinearLayout settingsGbrafeLayout, TextView settingsGbrafeValue,
      LinearLayout settingsHrActualityLayout, TextView settingsHrActualityValue,
      LinearLayout settingsIdLayout, TextView settingsIdValue,
      LinearLayout settingsLocationPeriodLayout, TextView settingsLocationPeriodValue,
      LinearLayout settingsMoveThreshLayout, TextView settingsMoveThreshValue, Button settingsSave,
      LinearLayout settingsServerLoginLayout, TextView settingsServerLoginValue,
      LinearLayout settingsServerPasswordLayout, TextView settingsServerPasswordValue,
      LinearLayout settingsServerSendPauseLayout, TextView settingsServerSendPauseValue,
      LinearLayout settingsServerUriLayout, TextView settingsServerUriValue) {
    // Java requires the super call first. The base class keeps the root view and sets up tracking
    // for _localFieldCount observed fields.
    super(_bindingComponent, _root, _localFieldCount);
    // Each assignment only stores the view it was given, with no null check. The @NonNull promise
    // therefore rests on the caller having found every id in the layout.
    this.freefallDurationLayout = freefallDurationLayout;
    this.freefallDurationValue = freefallDurationValue;
    this.freefallThresholdLayout = freefallThresholdLayout;
    this.freefallThresholdValue = freefallThresholdValue;
    this.settingsBattActualityLayout = settingsBattActualityLayout;
    this.settingsBattActualityValue = settingsBattActualityValue;
    this.settingsBatterySendPeriodLayout = settingsBatterySendPeriodLayout;
    this.settingsBatterySendPeriodValue = settingsBatterySendPeriodValue;
    this.settingsBeaconNamespaceLayout = settingsBeaconNamespaceLayout;
    this.settingsBeaconNamespaceValue = settingsBeaconNamespaceValue;
    this.settingsEventsAck = settingsEventsAck;
    this.settingsEventsAckLayout = settingsEventsAckLayout;
    this.settingsFreefallEnable = settingsFreefallEnable;
    this.settingsFreefallEnableLayout = settingsFreefallEnableLayout;
    this.settingsGasanActualityLayout = settingsGasanActualityLayout;
    this.settingsGasanActualityValue = settingsGasanActualityValue;
    this.settingsGashubLayout = settingsGashubLayout;
    this.settingsGashubValue = settingsGashubValue;
    this.settingsGbrafeLayout = settingsGbrafeLayout;
    this.settingsGbrafeValue = settingsGbrafeValue;
    this.settingsHrActualityLayout = settingsHrActualityLayout;
    this.settingsHrActualityValue = settingsHrActualityValue;
    this.settingsIdLayout = settingsIdLayout;
    this.settingsIdValue = settingsIdValue;
    this.settingsLocationPeriodLayout = settingsLocationPeriodLayout;
    this.settingsLocationPeriodValue = settingsLocationPeriodValue;
    this.settingsMoveThreshLayout = settingsMoveThreshLayout;
    this.settingsMoveThreshValue = settingsMoveThreshValue;
    this.settingsSave = settingsSave;
    this.settingsServerLoginLayout = settingsServerLoginLayout;
    this.settingsServerLoginValue = settingsServerLoginValue;
    this.settingsServerPasswordLayout = settingsServerPasswordLayout;
    this.settingsServerPasswordValue = settingsServerPasswordValue;
    this.settingsServerSendPauseLayout = settingsServerSendPauseLayout;
    this.settingsServerSendPauseValue = settingsServerSendPauseValue;
    this.settingsServerUriLayout = settingsServerUriLayout;
    this.settingsServerUriValue = settingsServerUriValue;
  }

  /**
   * Inflates R.layout.settings_fragment with the default binding component. With attachToRoot true
   * the new hierarchy is added to root; otherwise root only supplies layout parameters, as with
   * LayoutInflater.inflate.
   */
  @NonNull
  public static SettingsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Same as the overload above, but with an explicit component. inflateInternal inflates the
   * layout id and builds the binding for it in one step.
   */
  @Deprecated
  @NonNull
  public static SettingsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<SettingsFragmentBinding>inflateInternal(inflater, R.layout.settings_fragment, root, attachToRoot, component);
  }

  @NonNull
  public static SettingsFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // For use when no parent is at hand; it delegates with the default component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static SettingsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null root with attachToRoot false means no parent layout parameters are applied. The
    // caller must add the returned root view to a hierarchy itself.
    return ViewDataBinding.<SettingsFragmentBinding>inflateInternal(inflater, R.layout.settings_fragment, null, false, component);
  }

  /**
   * Wraps a view already inflated from settings_fragment, using the default component. The view
   * passed should be the root of that layout.
   */
  @NonNull
  public static SettingsFragmentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static SettingsFragmentBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast is needed because the base bind returns a general ViewDataBinding. The layout id
    // tells the library which binding to build for the view.
    return (SettingsFragmentBinding)bind(component, view, R.layout.settings_fragment);
  }
}
