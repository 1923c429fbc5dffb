/*
 * Gives typed access to the eleven views of this settings layout and binds no data. The
 * constructor lets mapBindings fill an array whose slot numbers come from the static id table,
 * passes each slot to the base class cast to its widget type and marks the binding dirty. Because
 * the layout declares no variables, setVariable and onFieldChange do nothing and executeBindings
 * only clears the dirty flag.
 */
package com.dormevio.bpps.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.dormevio.bpps.R;

/**
 * Concrete binding for contarch_settings_fragment. The layout declares no variables, so binding only locates the
 * views.
 */
public class ContarchSettingsFragmentBindingImpl extends ContarchSettingsFragmentBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slots 1 to 10 follow the layout's ids; slot 0 is kept for the root LinearLayout.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.programEnable, 1);
        sViewsWithIds.put(R.id.settings_rssi_threshold_layout, 2);
        sViewsWithIds.put(R.id.settings_rssi_thresh_value, 3);
        sViewsWithIds.put(R.id.settings_rssi_hysteresis_layout, 4);
        sViewsWithIds.put(R.id.settings_rssi_hysteresis_value, 5);
        sViewsWithIds.put(R.id.settings_time_in_layout, 6);
        sViewsWithIds.put(R.id.settings_time_in_value, 7);
        sViewsWithIds.put(R.id.settings_time_out_layout, 8);
        sViewsWithIds.put(R.id.settings_time_out_value, 9);
        sViewsWithIds.put(R.id.settings_save, 10);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ContarchSettingsFragmentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 11 slots: the root plus ten views with ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private ContarchSettingsFragmentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The arguments follow the base constructor's parameter order, not slot order: slot 4 (the
        // hysteresis layout) comes before slot 3 (the threshold value). A cast that doesn't match
        // the widget in the layout throws here.
        super(bindingComponent, root, 0
            , (android.widget.CheckBox) bindings[1]
            , (android.widget.LinearLayout) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[3]
            , (android.widget.LinearLayout) bindings[2]
            , (android.widget.Button) bindings[10]
            , (android.widget.LinearLayout) bindings[6]
            , (android.widget.TextView) bindings[7]
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.TextView) bindings[9]
            );
        // The root has no id and is kept only in this private field.
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Marks everything dirty so a rebind is scheduled once the binding is built.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // A single bit covers the whole binding, as no variables exist.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // The flag is read under the same lock that invalidateAll and executeBindings use.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
            // Returning true accepts any variable id, while none is kept.
            return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so no field change is reported.
        return false;
    }

    @Override
    protected void executeBindings() {
        // The swap under the lock takes and clears the flag in one step; with no expressions, no
        // view changes.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
