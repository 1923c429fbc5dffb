/*
 * Holds one typed, final reference for each view with an id in the main_fragment layout, set once
 * through the constructor and never reassigned. An instance comes from the static inflate methods,
 * which build new views, or from bind, which wraps views that were already inflated. Every path
 * ends in ViewDataBinding, which creates the concrete subclass and passes in the views it found.
 * The overloads without a component argument pass DataBindingUtil's default component, and the
 * deprecated overloads take one explicitly. No variables are declared, so callers read and write
 * these view fields directly.
 */
package com.dormevio.bpps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.dormevio.bpps.R;
import com.dormevio.bpps.ui.main.BatteryLevelView;

/**
 * Kept abstract because ViewDataBinding's rebinding methods are left to a subclass; this class
 * only fixes the set of fields and the ways to get an instance.
 */
public abstract class MainFragmentBinding extends ViewDataBinding {
  /**
   * Each field here is marked non-null, but the constructor stores its argument without checking
   * it, so that promise rests on whoever passes the views.
   */
  @NonNull
  public final ScrollView bppsDefaultView;

  @NonNull
  public final LinearLayout bppsSimpleView;

  @NonNull
  public final Button btnStart;

  @NonNull
  public final Button btnStop;

  @NonNull
  public final ProgressBar connectProgress;

  /**
   * Fields ending in the digits 0 to 3 form four parallel sets of alarm, dimension, gas type,
   * layout and value views, and code that fills one set has to use the same digit across all five
   * families to keep it consistent.
   */
  @NonNull
  public final TextView gasanAlarm0;

  @NonNull
  public final TextView gasanAlarm1;

  @NonNull
  public final TextView gasanAlarm2;

  @NonNull
  public final TextView gasanAlarm3;

  @NonNull
  public final TextView gasanDimension0;

  @NonNull
  public final TextView gasanDimension1;

  @NonNull
  public final TextView gasanDimension2;

  @NonNull
  public final TextView gasanDimension3;

  @NonNull
  public final LinearLayout gasanDummyLayout;

  @NonNull
  public final TextView gasanGasType0;

  @NonNull
  public final TextView gasanGasType1;

  @NonNull
  public final TextView gasanGasType2;

  @NonNull
  public final TextView gasanGasType3;

  @NonNull
  public final LinearLayout gasanLayout0;

  @NonNull
  public final LinearLayout gasanLayout1;

  @NonNull
  public final LinearLayout gasanLayout2;

  @NonNull
  public final LinearLayout gasanLayout3;

  @NonNull
  public final TextView gasanValue0;

  @NonNull
  public final TextView gasanValue1;

  @NonNull
  public final TextView gasanValue2;

  @NonNull
  public final TextView gasanValue3;

  /**
   * Typed as the project's BatteryLevelView rather than a plain View, so callers can reach its own
   * methods without a cast; gbrafeBattView has the same type.
   */
  @NonNull
  public final BatteryLevelView gashubBattView;

  @NonNull
  public final TextView gashubBleFwVer;

  @NonNull
  public final TextView gashubBleHwVer;

  @NonNull
  public final TextView gashubCharge;

  /**
   * The charge, data age and state fields with and without a trailing 2 are filled from separate
   * constructor arguments, so each one has to be updated on its own.
   */
  @NonNull
  public final TextView gashubCharge2;

  @NonNull
  public final TextView gashubDataAge;

  @NonNull
  public final TextView gashubDataAge2;

  @NonNull
  public final TextView gashubDevFwVer;

  @NonNull
  public final TextView gashubDevHwVer;

  @NonNull
  public final TextView gashubDevId;

  @NonNull
  public final LinearLayout gashubLayout;

  @NonNull
  public final TextView gbrafeBattText;

  @NonNull
  public final BatteryLevelView gbrafeBattView;

  @NonNull
  public final TextView gbrafeCharge;

  @NonNull
  public final TextView gbrafeDataAge;

  @NonNull
  public final TextView gbrafeDataAge2;

  @NonNull
  public final LinearLayout gbrafeLayout;

  @NonNull
  public final TextView gbrafePulse;

  @NonNull
  public final TextView gbrafeState;

  @NonNull
  public final TextView gbrafeState2;

  /**
   * linkedList, scanList and sensorsList are only stored here; nothing in this class gives them an
   * adapter or layout manager, so each needs both from its user before it can show rows.
   */
  @NonNull
  public final RecyclerView linkedList;

  @NonNull
  public final TextView noLinkDevices;

  @NonNull
  public final FrameLayout permissionsFailedLayout;

  @NonNull
  public final ProgressBar processProgress;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView pulseValue;

  @NonNull
  public final RecyclerView scanList;

  @NonNull
  public final RecyclerView sensorsList;

  @NonNull
  public final TextView serverName;

  @NonNull
  public final ImageView statusImage;

  /**
   * A BarChart from the MPAndroidChart library that is only stored here, so its data, axes and
   * styling are left to the code that holds the binding.
   */
  @NonNull
  public final BarChart stepBars;

  /**
   * Three date and value pairs, matched by the suffixes 0 to 2: stepCtrDate0 goes with
   * stepCtrVal0, and so on.
   */
  @NonNull
  public final TextView stepCtrDate0;

  @NonNull
  public final TextView stepCtrDate1;

  @NonNull
  public final TextView stepCtrDate2;

  @NonNull
  public final LinearLayout stepCtrLayout;

  @NonNull
  public final TextView stepCtrVal0;

  @NonNull
  public final TextView stepCtrVal1;

  @NonNull
  public final TextView stepCtrVal2;

  @NonNull
  public final TextView stepDates;

  @NonNull
  public final LinearLayout stepTable;

  /**
   * Seven day and step-count pairs, matched by the suffixes 0 to 6; the suffix decides which pair
   * a view belongs to, not the slot the subclass maps it from.
   */
  @NonNull
  public final TextView stepTableDay0;

  @NonNull
  public final TextView stepTableDay1;

  @NonNull
  public final TextView stepTableDay2;

  @NonNull
  public final TextView stepTableDay3;

  @NonNull
  public final TextView stepTableDay4;

  @NonNull
  public final TextView stepTableDay5;

  @NonNull
  public final TextView stepTableDay6;

  @NonNull
  public final TextView stepTableSteps0;

  @NonNull
  public final TextView stepTableSteps1;

  @NonNull
  public final TextView stepTableSteps2;

  @NonNull
  public final TextView stepTableSteps3;

  @NonNull
  public final TextView stepTableSteps4;

  @NonNull
  public final TextView stepTableSteps5;

  @NonNull
  public final TextView stepTableSteps6;

  /**
   * The textView fields carry only the ids given in the layout, and no naming pattern ties them to
   * a section, so find each one in the layout before writing to it.
   */
  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView textView12;

  @NonNull
  public final TextView textView13;

  @NonNull
  public final TextView textView14;

  @NonNull
  public final TextView textView15;

  @NonNull
  public final TextView textView18;

  @NonNull
  public final TextView textView19;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final TextView textView20;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final TextView textView4;

  @NonNull
  public final TextView textView5;

  @NonNull
  public final TextView textView6;

  @NonNull
  public final TextView textView7;

  @NonNull
  public final TextView textView8;

  /**
   * The arguments are positional and follow the field names in plain string order, so textView2
   * comes after textView19 and before textView20, and a subclass must pass them in exactly that
   * order. Many neighbouring arguments share the TextView type, so swapping two of them still
   * compiles and only shows up as text in the wrong place. _localFieldCount tells ViewDataBinding
   * how many observable fields it must track.
   */
  protected MainFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ScrollView bppsDefaultView, LinearLayout bppsSimpleView, Button btnStart, Button btnStop,
      ProgressBar connectProgress, TextView gasanAlarm0, TextView gasanAlarm1,
      TextView gasanAlarm2, TextView gasanAlarm3, TextView gasanDimension0,
      TextView gasanDimension1, TextView gasanDimension2, TextView gasanDimension3,
      LinearLayout gasanDummyLayout, TextView gasanGasType0, TextView gasanGasType1,
      TextView gasanGasType2, TextView gasanGasType3, LinearLayout gasanLayout0,
      LinearLayout gasanLayout1, LinearLayout gasanLayout2, LinearLayout gasanLayout3,
      TextView gasanValue0, TextView gasanValue1, TextView gasanValue2, TextView gasanValue3,
      BatteryLevelView gashubBattView, TextView gashubBleFwVer, TextView gashubBleHwVer,
      TextView gashubCharge, TextView gashubCharge2, TextView gashubDataAge,
      TextView gashubDataAge2, TextView gashubDevFwVer, TextView gashubDevHwVer,
      TextView gashubDevId, LinearLayout gashubLayout, TextView gbrafeBattText,
      BatteryLevelView gbrafeBattView, TextView gbrafeCharge, TextView gbrafeDataAge,
      TextView gbrafeDataAge2, LinearLayout gbrafeLayout, TextView gbrafePulse,
      TextView gbrafeState, TextView gbrafeState2, RecyclerView linkedList,
      TextView noLinkDevices, FrameLayout permissionsFailedLayout, ProgressBar processProgress,
      ProgressBar progressBar, TextView pulseValue, RecyclerView scanList,
      RecyclerView sensorsList, TextView serverName, ImageView statusImage, BarChart stepBars,
      TextView stepCtrDate0, TextView stepCtrDate1, TextView stepCtrDate2,
      LinearLayout stepCtrLayout, TextView stepCtrVal0, TextView stepCtrVal1,
      TextView stepCtrVal2, TextView stepDates, LinearLayout stepTable, TextView stepTableDay0,
      TextView stepTableDay1, TextView stepTableDay2, TextView stepTableDay3,
      TextView stepTableDay4, TextView stepTableDay5, TextView stepTableDay6,
      TextView stepTableSteps0, TextView stepTableSteps1, TextView stepTableSteps2,
      TextView stepTableSteps3, TextView stepTableSteps4, TextView stepTableSteps5,
      TextView stepTableSteps6, TextView textView, TextView textView12, TextView textView13,
      TextView textView14, TextView textView15, TextView textView18, TextView textView19,
      TextView textView2, TextView textView20, TextView textView3, TextView textView4,
      TextView textView5, TextView textView6, TextView textView7, TextView textView8) {
    // Gives ViewDataBinding the component, the root view and the count of observed fields, since
    // it runs rebinding; the assignments after this only copy references.
    super(_bindingComponent, _root, _localFieldCount);
    this.bppsDefaultView = bppsDefaultView;
    this.bppsSimpleView = bppsSimpleView;
    this.btnStart = btnStart;
    this.btnStop = btnStop;
    this.connectProgress = connectProgress;
    this.gasanAlarm0 = gasanAlarm0;
    this.gasanAlarm1 = gasanAlarm1;
    this.gasanAlarm2 = gasanAlarm2;
    this.gasanAlarm3 = gasanAlarm3;
    this.gasanDimension0 = gasanDimension0;
    this.gasanDimension1 = gasanDimension1;
    this.gasanDimension2 = gasanDimension2;
    this.gasanDimension3 = gasanDimension3;
    this.gasanDummyLayout = gasanDummyLayout;
    this.gasanGasType0 = gasanGasType0;
    this.gasanGasType1 = gasanGasType1;
    this.gasanGasType2 = gasanGasType2;
    this.gasanGasType3 = gasanGasType3;
    this.gasanLayout0 = gasanLayout0;
    this.gasanLayout1 = gasanLayout1;
    this.gasanLayout2 = gasanLayout2;
    this.gasanLayout3 = gasanLayout3;
    this.gasanValue0 = gasanValue0;
    this.gasanValue1 = gasanValue1;
    this.gasanValue2 = gasanValue2;
    this.gasanValue3 = gasanValue3;
    this.gashubBattView = gashubBattView;
    this.gashubBleFwVer = gashubBleFwVer;
    this.gashubBleHwVer = gashubBleHwVer;
    this.gashubCharge = gashubCharge;
    this.gashubCharge2 = gashubCharge2;
    this.gashubDataAge = gashubDataAge;
    this.gashubDataAge2 = gashubDataAge2;
    this.gashubDevFwVer = gashubDevFwVer;
    this.gashubDevHwVer = gashubDevHwVer;
    this.gashubDevId = gashubDevId;
    this.gashubLayout = gashubLayout;
    this.gbrafeBattText = gbrafeBattText;
    this.gbrafeBattView = gbrafeBattView;
    this.gbrafeCharge = gbrafeCharge;
    this.gbrafeDataAge = gbrafeDataAge;
    this.gbrafeDataAge2 = gbrafeDataAge2;
    this.gbrafeLayout = gbrafeLayout;
    this.gbrafePulse = gbrafePulse;
    this.gbrafeState = gbrafeState;
    this.gbrafeState2 = gbrafeState2;
    this.linkedList = linkedList;
    this.noLinkDevices = noLinkDevices;
    this.permissionsFailedLayout = permissionsFailedLayout;
    this.processProgress = processProgress;
    this.progressBar = progressBar;
    this.pulseValue = pulseValue;
    this.scanList = scanList;
    this.sensorsList = sensorsList;
    this.serverName = serverName;
    this.statusImage = statusImage;
    this.stepBars = stepBars;
    this.stepCtrDate0 = stepCtrDate0;
    this.stepCtrDate1 = stepCtrDate1;
    this.stepCtrDate2 = stepCtrDate2;
    this.stepCtrLayout = stepCtrLayout;
    this.stepCtrVal0 = stepCtrVal0;
    this.stepCtrVal1 = stepCtrVal1;
    this.stepCtrVal2 = stepCtrVal2;
    this.stepDates = stepDates;
    this.stepTable = stepTable;
    this.stepTableDay0 = stepTableDay0;
    this.stepTableDay1 = stepTableDay1;
    this.stepTableDay2 = stepTableDay2;
    this.stepTableDay3 = stepTableDay3;
    this.stepTableDay4 = stepTableDay4;
    this.stepTableDay5 = stepTableDay5;
    this.stepTableDay6 = stepTableDay6;
    this.stepTableSteps0 = stepTableSteps0;
    this.stepTableSteps1 = stepTableSteps1;
    this.stepTableSteps2 = stepTableSteps2;
    this.stepTableSteps3 = stepTableSteps3;
    this.stepTableSteps4 = stepTableSteps4;
    this.stepTableSteps5 = stepTableSteps5;
    this.stepTableSteps6 = stepTableSteps6;
    this.textView = textView;
    this.textView12 = textView12;
    this.textView13 = textView13;
    this.textView14 = textView14;
    this.textView15 = textView15;
    this.textView18 = textView18;
    this.textView19 = textView19;
    this.textView2 = textView2;
    this.textView20 = textView20;
    this.textView3 = textView3;
    this.textView4 = textView4;
    this.textView5 = textView5;
    this.textView6 = textView6;
    this.textView7 = textView7;
    this.textView8 = textView8;
  }

  /**
   * Inflates main_fragment into a new binding with the default component. With attachToRoot true
   * the new views are added to root; with false, root only supplies layout parameters.
   */
  @NonNull
  public static MainFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Kept for callers that pass their own component.
   */
  @Deprecated
  @NonNull
  public static MainFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // ViewDataBinding.inflateInternal inflates the layout with this id and returns the binding
    // built for it; the type argument only fixes the return type.
    return ViewDataBinding.<MainFragmentBinding>inflateInternal(inflater, R.layout.main_fragment, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent, so the views are not attached and get no layout parameters from a
   * parent; the caller has to add the root view itself.
   */
  @NonNull
  public static MainFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static MainFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with attachToRoot false is the same as the one-argument overload, except that
    // the component is chosen by the caller.
    return ViewDataBinding.<MainFragmentBinding>inflateInternal(inflater, R.layout.main_fragment, null, false, component);
  }

  /**
   * Wraps a view that was already inflated from main_fragment instead of inflating again, using
   * the default component.
   */
  public static MainFragmentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static MainFragmentBinding bind(@NonNull View view, @Nullable Object component) {
    // Asks ViewDataBinding for the binding of this view under main_fragment's layout id and
    // narrows it to this type; the cast throws ClassCastException if anything else comes back.
    return (MainFragmentBinding)bind(component, view, R.layout.main_fragment);
  }
}
