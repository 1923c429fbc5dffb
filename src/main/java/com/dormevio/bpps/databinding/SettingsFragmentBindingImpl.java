/*
 * Maps the 37 id-carrying views of settings_fragment onto the fields declared in
 * SettingsFragmentBinding, and keeps the rebind state the base class expects. A static table gives
 * each view id a slot in an array that mapBindings fills while walking the inflated hierarchy;
 * slot 0 is left for the root LinearLayout. The constructor then casts the slots into the parent
 * constructor's parameters. No variables or observable fields are declared, so the rebind cycle
 * only sets and clears a dirty flag.
 */
package com.dormevio.bpps.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.dormevio.bpps.R;

public class SettingsFragmentBindingImpl extends SettingsFragmentBinding {

	@Nullable
	private static final ViewDataBinding.IncludedLayouts sIncludes;
	@Nullable
	private static final SparseIntArray sViewsWithIds;
	static {
		// No included layouts are declared, so mapBindings gets no include table.
		sIncludes = null;
		// Slots start at 1 because mapBindings puts the root view at index 0. For example,
		// R.id.freefall_duration_layout gets slot 35, which the constructor later passes as the
		// first view argument.
		sViewsWithIds = new SparseIntArray();
		sViewsWithIds.put(R.id.settings_id_layout, 1);
		sViewsWithIds.put(R.id.settings_id_value, 2);
		sViewsWithIds.put(R.id.settings_beacon_namespace_layout, 3);
		sViewsWithIds.put(R.id.settings_beacon_namespace_value, 4);
		sViewsWithIds.put(R.id.settings_location_period_layout, 5);
		sViewsWithIds.put(R.id.settings_location_period_value, 6);
		sViewsWithIds.put(R.id.settings_server_uri_layout, 7);
		sViewsWithIds.put(R.id.settings_server_uri_value, 8);
		sViewsWithIds.put(R.id.settings_server_login_layout, 9);
		sViewsWithIds.put(R.id.settings_server_login_value, 10);
		sViewsWithIds.put(R.id.settings_server_password_layout, 11);
		sViewsWithIds.put(R.id.settings_server_password_value, 12);
		sViewsWithIds.put(R.id.settings_server_send_pause_layout, 13);
		sViewsWithIds.put(R.id.settings_server_send_pause_value, 14);
		sViewsWithIds.put(R.id.settings_battery_send_period_layout, 15);
		sViewsWithIds.put(R.id.settings_battery_send_period_value, 16);
		sViewsWithIds.put(R.id.settings_move_thresh_layout, 17);
		sViewsWithIds.put(R.id.settings_move_thresh_value, 18);
		sViewsWithIds.put(R.id.settings_events_ack_layout, 19);
		sViewsWithIds.put(R.id.settings_events_ack, 20);
		sViewsWithIds.put(R.id.settings_hr_actuality_layout, 21);
		sViewsWithIds.put(R.id.settings_hr_actuality_value, 22);
		sViewsWithIds.put(R.id.settings_batt_actuality_layout, 23);
		sViewsWithIds.put(R.id.settings_batt_actuality_value, 24);
		sViewsWithIds.put(R.id.settings_gasan_actuality_layout, 25);
		sViewsWithIds.put(R.id.settings_gasan_actuality_value, 26);
		sViewsWithIds.put(R.id.settings_gbrafe_layout, 27);
		sViewsWithIds.put(R.id.settings_gbrafe_value, 28);
		sViewsWithIds.put(R.id.settings_gashub_layout, 29);
		sViewsWithIds.put(R.id.settings_gashub_value, 30);
		sViewsWithIds.put(R.id.settings_freefall_enable_layout, 31);
		sViewsWithIds.put(R.id.settings_freefall_enable, 32);
		sViewsWithIds.put(R.id.freefall_threshold_layout, 33);
		sViewsWithIds.put(R.id.freefall_threshold_value, 34);
		sViewsWithIds.put(R.id.freefall_duration_layout, 35);
		sViewsWithIds.put(R.id.freefall_duration_value, 36);
		sViewsWithIds.put(R.id.settings_save, 37);
	}
	// views
	@NonNull
	private final android.widget.LinearLayout mboundView0;

	/**
	 * 38 is the array size: 37 mapped ids in slots 1 to 37, plus the root in slot 0. Adding an
	 * entry to the table without raising this number would leave the array too small.
	 */
	public SettingsFragmentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
		this(bindingComponent, root, mapBindings(bindingComponent, root, 38, sIncludes, sViewsWithIds));
	}
	/**
	 * Arguments follow the parent constructor's name-sorted order, not slot order, so each cast
	 * picks the slot that sViewsWithIds gave that view's id. The 0 tells the base class there are
	 * no observed fields.
	 */
	private SettingsFragmentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
		super(bindingComponent, root, 0
			, (android.widget.LinearLayout) bindings[35]
			, (android.widget.TextView) bindings[36]
			, (android.widget.LinearLayout) bindings[33]
			, (android.widget.TextView) bindings[34]
			, (android.widget.LinearLayout) bindings[23]
			, (android.widget.TextView) bindings[24]
			, (android.widget.LinearLayout) bindings[15]
			, (android.widget.TextView) bindings[16]
			, (android.widget.LinearLayout) bindings[3]
			, (android.widget.TextView) bindings[4]
			, (android.widget.Switch) bindings[20]
			, (android.widget.LinearLayout) bindings[19]
			, (android.widget.Switch) bindings[32]
			, (android.widget.LinearLayout) bindings[31]
			, (android.widget.LinearLayout) bindings[25]
			, (android.widget.TextView) bindings[26]
			, (android.widget.LinearLayout) bindings[29]
			, (android.widget.TextView) bindings[30]
			, (android.widget.LinearLayout) bindings[27]
			, (android.widget.TextView) bindings[28]
			, (android.widget.LinearLayout) bindings[21]
			, (android.widget.TextView) bindings[22]
			, (android.widget.LinearLayout) bindings[1]
			, (android.widget.TextView) bindings[2]
			, (android.widget.LinearLayout) bindings[5]
			, (android.widget.TextView) bindings[6]
			, (android.widget.LinearLayout) bindings[17]
			, (android.widget.TextView) bindings[18]
			, (android.widget.Button) bindings[37]
			, (android.widget.LinearLayout) bindings[9]
			, (android.widget.TextView) bindings[10]
			, (android.widget.LinearLayout) bindings[11]
			, (android.widget.TextView) bindings[12]
			, (android.widget.LinearLayout) bindings[13]
			, (android.widget.TextView) bindings[14]
			, (android.widget.LinearLayout) bindings[7]
			, (android.widget.TextView) bindings[8]
			);
		// Slot 0 is the root view. It is kept here, although the parent class does not expose it.
		this.mboundView0 = (android.widget.LinearLayout) bindings[0];
		// Clears the root's plain tag before setRootTag stores this binding on the root view, so a
		// later lookup from that view finds this instance.
		this.mboundView0.setTag(null);
		setRootTag(root);
		// Marks the binding dirty and asks for a rebind, so one pass of executeBindings follows
		// construction.
		invalidateAll();
	}

	@Override
	public void invalidateAll() {
		synchronized(this) {
				// The lock keeps this write from racing the read-and-clear in executeBindings,
				// which can run on another thread.
				mDirtyFlags = 0x1L;
		}
		// Schedules executeBindings rather than running it at once.
		requestRebind();
	}

	@Override
	public boolean hasPendingBindings() {
		synchronized(this) {
			// mDirtyFlags starts with all bits set, so this reports pending work from construction
			// until executeBindings first clears it.
			if (mDirtyFlags != 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean setVariable(int variableId, @Nullable Object variable)  {
		// This layout declares no variables, so any id is accepted and nothing is stored.
		boolean variableSet = true;
		return variableSet;
	}

	@Override
	protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
		// With a local field count of 0 nothing is observed, so no field change can trigger a
		// rebind.
		return false;
	}

	@Override
	protected void executeBindings() {
		long dirtyFlags = 0;
		// Flags are copied and zeroed in one locked step. An invalidate that arrives after the
		// lock is released sets the flag again and is seen by the next pass instead of being lost.
		synchronized(this) {
			dirtyFlags = mDirtyFlags;
			mDirtyFlags = 0;
		}
	}
	// dirty flag
	private  long mDirtyFlags = 0xffffffffffffffffL;
}
