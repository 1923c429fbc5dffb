/*
 * Concrete binding for gbrafe_settings_fragment. It finds the layout's views once, at
 * construction, and hands them to the final fields of GbrafeSettingsFragmentBinding. A static
 * table maps each view's resource id to a slot in the array that mapBindings fills, and the
 * private constructor reads those slots in the order the parent constructor expects. The layout
 * has no variables or expressions, so binding comes down to a single dirty flag: invalidateAll
 * sets it, hasPendingBindings reports it, and executeBindings clears it. Every read and write of
 * the flag is made under the instance lock.
 */
package com.dormevio.bpps.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dormevio.bpps.R;

public class GbrafeSettingsFragmentBindingImpl extends GbrafeSettingsFragmentBinding {

    /**
     * There are no included layouts, so mapBindings gets no include table.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // The slots run from 1 to 34 with no gaps or repeats; slot 0 is the root view, which has
        // no entry here. A new view with an id needs a slot here, a larger array size in the
        // public constructor and a matching argument in the private one.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.programEnable, 1);
        sViewsWithIds.put(R.id.advertisingMode, 2);
        sViewsWithIds.put(R.id.gbrafe_poll_period_layout, 3);
        sViewsWithIds.put(R.id.gbrafe_poll_period_value, 4);
        sViewsWithIds.put(R.id.auto_measure, 5);
        sViewsWithIds.put(R.id.auto_measure_continuous, 6);
        sViewsWithIds.put(R.id.auto_measure_spo2, 7);
        sViewsWithIds.put(R.id.auto_measure_pause_success_layout, 8);
        sViewsWithIds.put(R.id.auto_measure_pause_success_value, 9);
        sViewsWithIds.put(R.id.auto_measure_pause_failed_layout, 10);
        sViewsWithIds.put(R.id.auto_measure_pause_failed_value, 11);
        sViewsWithIds.put(R.id.auto_measure_duration_layout, 12);
        sViewsWithIds.put(R.id.auto_measure_duration_value, 13);
        sViewsWithIds.put(R.id.auto_measure_hr_conf_layout, 14);
        sViewsWithIds.put(R.id.auto_measure_hr_conf_value, 15);
        sViewsWithIds.put(R.id.auto_measure_spo2_conf_layout, 16);
        sViewsWithIds.put(R.id.auto_measure_spo2_conf_value, 17);
        sViewsWithIds.put(R.id.auto_measure_continuous_removed_pause_layout, 18);
        sViewsWithIds.put(R.id.auto_measure_continuous_removed_pause_value, 19);
        sViewsWithIds.put(R.id.auto_measure_activity, 20);
        sViewsWithIds.put(R.id.auto_measure_activity_period_layout, 21);
        sViewsWithIds.put(R.id.auto_measure_activity_period_value, 22);
        sViewsWithIds.put(R.id.auto_measure_tmpr, 23);
        sViewsWithIds.put(R.id.auto_measure_tmpr_period_layout, 24);
        sViewsWithIds.put(R.id.auto_measure_tmpr_period_value, 25);
        sViewsWithIds.put(R.id.hit_threshold_layout, 26);
        sViewsWithIds.put(R.id.hit_threshold_value, 27);
        sViewsWithIds.put(R.id.hit_duration_layout, 28);
        sViewsWithIds.put(R.id.hit_duration_value, 29);
        sViewsWithIds.put(R.id.freefall_threshold_layout, 30);
        sViewsWithIds.put(R.id.freefall_threshold_value, 31);
        sViewsWithIds.put(R.id.freefall_duration_layout, 32);
        sViewsWithIds.put(R.id.freefall_duration_value, 33);
        sViewsWithIds.put(R.id.settings_save, 34);
    }
    /**
     * The root LinearLayout, taken from slot 0.
     */
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    /**
     * 35 is the array size: the root at slot 0 plus the 34 slots listed in sViewsWithIds.
     */
    public GbrafeSettingsFragmentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 35, sIncludes, sViewsWithIds));
    }
    private GbrafeSettingsFragmentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Each argument picks the slot of the view the parent expects at that position, so the
        // order follows the parent's parameter list, not the slot numbers. For example,
        // advertisingMode is slot 2 and comes first, while programEnable is slot 1 and comes
        // second to last. The 0 tells the parent there are no observable fields.
        super(bindingComponent, root, 0
            , (android.widget.CheckBox) bindings[2]
            , (android.widget.CheckBox) bindings[5]
            , (android.widget.CheckBox) bindings[20]
            , (android.widget.LinearLayout) bindings[21]
            , (android.widget.TextView) bindings[22]
            , (android.widget.CheckBox) bindings[6]
            , (android.widget.LinearLayout) bindings[18]
            , (android.widget.TextView) bindings[19]
            , (android.widget.LinearLayout) bindings[12]
            , (android.widget.TextView) bindings[13]
            , (android.widget.LinearLayout) bindings[14]
            , (android.widget.TextView) bindings[15]
            , (android.widget.LinearLayout) bindings[10]
            , (android.widget.TextView) bindings[11]
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.TextView) bindings[9]
            , (android.widget.CheckBox) bindings[7]
            , (android.widget.LinearLayout) bindings[16]
            , (android.widget.TextView) bindings[17]
            , (android.widget.CheckBox) bindings[23]
            , (android.widget.LinearLayout) bindings[24]
            , (android.widget.TextView) bindings[25]
            , (android.widget.LinearLayout) bindings[32]
            , (android.widget.TextView) bindings[33]
            , (android.widget.LinearLayout) bindings[30]
            , (android.widget.TextView) bindings[31]
            , (android.widget.LinearLayout) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (android.widget.LinearLayout) bindings[28]
            , (android.widget.TextView) bindings[29]
            , (android.widget.LinearLayout) bindings[26]
            , (android.widget.TextView) bindings[27]
            , (android.widget.CheckBox) bindings[1]
            , (android.widget.Button) bindings[34]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        // Stores this binding on the root view so that DataBindingUtil.getBinding can return it
        // later.
        setRootTag(root);
        // Sets the dirty flag and schedules the first binding pass.
        invalidateAll();
    }

    /**
     * Sets only bit 0, the single flag this binding uses, then asks ViewDataBinding to schedule
     * executeBindings.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    /**
     * Returns true from construction until executeBindings clears the flag.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The layout declares no variables, so nothing is stored and the result is true for any id or
     * value.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        return variableSet;
    }

    /**
     * With no observable fields there is nothing to react to, so no rebind is requested.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Reads and clears the flag in one locked step, so an invalidateAll on another thread is
     * either seen now or kept for the next pass. There are no expressions to evaluate, so no view
     * is updated.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    /**
     * Starts with every bit set. The constructor's invalidateAll then replaces it with 0x1L before
     * any binding pass runs.
     */
    private long mDirtyFlags = -1L;
}
