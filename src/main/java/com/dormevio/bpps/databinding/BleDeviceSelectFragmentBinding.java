/*
 * Holds typed references to the views of the ble_device_select_fragment layout: a button, a
 * progress bar and a RecyclerView, each in a final field. Callers get an instance from inflate,
 * which builds a new view tree from the layout, or from bind, which wraps a tree that already
 * exists. Every path ends in ViewDataBinding, and the overloads without a component argument pass
 * DataBindingUtil's default component.
 */
package com.dormevio.bpps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.dormevio.bpps.R;

public abstract class BleDeviceSelectFragmentBinding extends ViewDataBinding {
  @NonNull
  public final Button bleDeviceSelect;

  @NonNull
  public final ProgressBar bleScanProgress;

  @NonNull
  public final RecyclerView bleScanRecyclerView;

  /**
   * A subclass finds the views in the layout and passes them in here. The fields are final, so
   * each keeps pointing at the same view for the life of the binding. _localFieldCount goes to
   * ViewDataBinding as the number of observable fields it tracks.
   */
  protected BleDeviceSelectFragmentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, Button bleDeviceSelect, ProgressBar bleScanProgress,
      RecyclerView bleScanRecyclerView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bleDeviceSelect = bleDeviceSelect;
    this.bleScanProgress = bleScanProgress;
    this.bleScanRecyclerView = bleScanRecyclerView;
  }

  /**
   * When attachToRoot is false, the new tree is not added to root, but a non-null root still
   * supplies its layout parameters.
   */
  @NonNull
  public static BleDeviceSelectFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BleDeviceSelectFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<BleDeviceSelectFragmentBinding>inflateInternal(inflater, R.layout.ble_device_select_fragment, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent, so the result is detached and the caller must add its root view.
   */
  @NonNull
  public static BleDeviceSelectFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BleDeviceSelectFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<BleDeviceSelectFragmentBinding>inflateInternal(inflater, R.layout.ble_device_select_fragment, null, false, component);
  }

  /**
   * The view must come from this same layout, and the result is cast to this type.
   */
  public static BleDeviceSelectFragmentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static BleDeviceSelectFragmentBinding bind(@NonNull View view, @Nullable Object component) {
    return (BleDeviceSelectFragmentBinding)bind(component, view, R.layout.ble_device_select_fragment);
  }
}
