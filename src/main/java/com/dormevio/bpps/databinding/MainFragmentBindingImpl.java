/*
 * Builds the concrete binding for main_fragment by mapping each view id to a slot in an array and
 * then casting every slot into the matching constructor argument of MainFragmentBinding. A static
 * table, filled once when the class loads, assigns those slots, and slot 0 holds the root
 * LinearLayout. There are no variables and no observed fields, so the rebind cycle only tracks a
 * dirty-flag word: invalidateAll sets it and schedules a rebind, executeBindings clears it, and
 * hasPendingBindings reports whether it is set. Each of those methods reads or writes the word
 * under the instance's lock.
 */
package com.dormevio.bpps.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.dormevio.bpps.R;

public class MainFragmentBindingImpl extends MainFragmentBinding {

    /**
     * Null because the layout has no included layouts to map; mapBindings receives it as it is.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps each view's R.id to its slot in the bindings array, for example R.id.btnStop to 95. The
     * slots run from 1 to 95 with no repeats, which leaves slot 0 for the root.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.permissionsFailedLayout, 1);
        sViewsWithIds.put(R.id.textView, 2);
        sViewsWithIds.put(R.id.bppsSimpleView, 3);
        sViewsWithIds.put(R.id.textView20, 4);
        sViewsWithIds.put(R.id.stepDates, 5);
        sViewsWithIds.put(R.id.stepTable, 6);
        // The day views take slots 7 to 13 running from Day6 down to Day0, and the step views take
        // 14 to 20 from Steps6 down to Steps0, so stepTableDay0 is read from bindings[13], not
        // bindings[7].
        sViewsWithIds.put(R.id.stepTableDay6, 7);
        sViewsWithIds.put(R.id.stepTableDay5, 8);
        sViewsWithIds.put(R.id.stepTableDay4, 9);
        sViewsWithIds.put(R.id.stepTableDay3, 10);
        sViewsWithIds.put(R.id.stepTableDay2, 11);
        sViewsWithIds.put(R.id.stepTableDay1, 12);
        sViewsWithIds.put(R.id.stepTableDay0, 13);
        sViewsWithIds.put(R.id.stepTableSteps6, 14);
        sViewsWithIds.put(R.id.stepTableSteps5, 15);
        sViewsWithIds.put(R.id.stepTableSteps4, 16);
        sViewsWithIds.put(R.id.stepTableSteps3, 17);
        sViewsWithIds.put(R.id.stepTableSteps2, 18);
        sViewsWithIds.put(R.id.stepTableSteps1, 19);
        sViewsWithIds.put(R.id.stepTableSteps0, 20);
        sViewsWithIds.put(R.id.stepBars, 21);
        sViewsWithIds.put(R.id.textView18, 22);
        sViewsWithIds.put(R.id.gbrafeDataAge2, 23);
        sViewsWithIds.put(R.id.gbrafeBattView, 24);
        sViewsWithIds.put(R.id.gbrafeBattText, 25);
        sViewsWithIds.put(R.id.gbrafeState2, 26);
        sViewsWithIds.put(R.id.pulseValue, 27);
        sViewsWithIds.put(R.id.textView19, 28);
        sViewsWithIds.put(R.id.gashubDataAge2, 29);
        sViewsWithIds.put(R.id.gashubBattView, 30);
        sViewsWithIds.put(R.id.gashubCharge2, 31);
        // Each gasan set takes five consecutive slots in the order layout, gas type, dimension,
        // value, alarm: set 0 uses 32 to 36, set 1 uses 37 to 41, and so on up to set 3 at 47 to
        // 51.
        sViewsWithIds.put(R.id.gasanLayout0, 32);
        sViewsWithIds.put(R.id.gasanGasType0, 33);
        sViewsWithIds.put(R.id.gasanDimension0, 34);
        sViewsWithIds.put(R.id.gasanValue0, 35);
        sViewsWithIds.put(R.id.gasanAlarm0, 36);
        sViewsWithIds.put(R.id.gasanLayout1, 37);
        sViewsWithIds.put(R.id.gasanGasType1, 38);
        sViewsWithIds.put(R.id.gasanDimension1, 39);
        sViewsWithIds.put(R.id.gasanValue1, 40);
        sViewsWithIds.put(R.id.gasanAlarm1, 41);
        sViewsWithIds.put(R.id.gasanLayout2, 42);
        sViewsWithIds.put(R.id.gasanGasType2, 43);
        sViewsWithIds.put(R.id.gasanDimension2, 44);
        sViewsWithIds.put(R.id.gasanValue2, 45);
        sViewsWithIds.put(R.id.gasanAlarm2, 46);
        sViewsWithIds.put(R.id.gasanLayout3, 47);
        sViewsWithIds.put(R.id.gasanGasType3, 48);
        sViewsWithIds.put(R.id.gasanDimension3, 49);
        sViewsWithIds.put(R.id.gasanValue3, 50);
        sViewsWithIds.put(R.id.gasanAlarm3, 51);
        sViewsWithIds.put(R.id.gasanDummyLayout, 52);
        sViewsWithIds.put(R.id.bppsDefaultView, 53);
        sViewsWithIds.put(R.id.serverName, 54);
        sViewsWithIds.put(R.id.processProgress, 55);
        sViewsWithIds.put(R.id.connectProgress, 56);
        sViewsWithIds.put(R.id.statusImage, 57);
        sViewsWithIds.put(R.id.noLinkDevices, 58);
        sViewsWithIds.put(R.id.linkedList, 59);
        sViewsWithIds.put(R.id.progressBar, 60);
        sViewsWithIds.put(R.id.scanList, 61);
        sViewsWithIds.put(R.id.stepCtrLayout, 62);
        sViewsWithIds.put(R.id.stepCtrDate0, 63);
        sViewsWithIds.put(R.id.stepCtrVal0, 64);
        sViewsWithIds.put(R.id.stepCtrDate1, 65);
        sViewsWithIds.put(R.id.stepCtrVal1, 66);
        sViewsWithIds.put(R.id.stepCtrDate2, 67);
        sViewsWithIds.put(R.id.stepCtrVal2, 68);
        sViewsWithIds.put(R.id.gbrafeLayout, 69);
        sViewsWithIds.put(R.id.textView12, 70);
        sViewsWithIds.put(R.id.gbrafeDataAge, 71);
        sViewsWithIds.put(R.id.textView13, 72);
        sViewsWithIds.put(R.id.gbrafeCharge, 73);
        sViewsWithIds.put(R.id.textView14, 74);
        sViewsWithIds.put(R.id.gbrafePulse, 75);
        sViewsWithIds.put(R.id.textView15, 76);
        sViewsWithIds.put(R.id.gbrafeState, 77);
        sViewsWithIds.put(R.id.gashubLayout, 78);
        sViewsWithIds.put(R.id.textView8, 79);
        sViewsWithIds.put(R.id.gashubDataAge, 80);
        sViewsWithIds.put(R.id.textView2, 81);
        sViewsWithIds.put(R.id.gashubBleHwVer, 82);
        sViewsWithIds.put(R.id.textView3, 83);
        sViewsWithIds.put(R.id.gashubBleFwVer, 84);
        sViewsWithIds.put(R.id.textView4, 85);
        sViewsWithIds.put(R.id.gashubDevId, 86);
        sViewsWithIds.put(R.id.textView5, 87);
        sViewsWithIds.put(R.id.gashubDevHwVer, 88);
        sViewsWithIds.put(R.id.textView6, 89);
        sViewsWithIds.put(R.id.gashubDevFwVer, 90);
        sViewsWithIds.put(R.id.textView7, 91);
        sViewsWithIds.put(R.id.gashubCharge, 92);
        sViewsWithIds.put(R.id.sensorsList, 93);
        // The two buttons take the last slots, 94 and 95, and the highest slot plus one gives the
        // array size of 96 used in the constructor.
        sViewsWithIds.put(R.id.btnStart, 94);
        sViewsWithIds.put(R.id.btnStop, 95);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    /**
     * mapBindings walks the root's view tree and fills a 96-slot array, one slot for each entry in
     * sViewsWithIds plus slot 0 for the root. A new id entry needs this count raised too, or its
     * slot falls outside the array.
     */
    public MainFragmentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 96, sIncludes, sViewsWithIds));
    }
    /**
     * Each bindings entry is cast to the type of the parameter it fills, so the cast throws
     * ClassCastException if the view under that id in the layout has a different class.
     */
    private MainFragmentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero observed local fields means nothing is registered for change tracking. As an
        // example of the mapping, bindings[53], the ScrollView, becomes bppsDefaultView because
        // sViewsWithIds gave R.id.bppsDefaultView slot 53.
        super(bindingComponent, root, 0
            , (android.widget.ScrollView) bindings[53]
            , (android.widget.LinearLayout) bindings[3]
            , (android.widget.Button) bindings[94]
            , (android.widget.Button) bindings[95]
            , (android.widget.ProgressBar) bindings[56]
            , (android.widget.TextView) bindings[36]
            , (android.widget.TextView) bindings[41]
            , (android.widget.TextView) bindings[46]
            , (android.widget.TextView) bindings[51]
            , (android.widget.TextView) bindings[34]
            , (android.widget.TextView) bindings[39]
            , (android.widget.TextView) bindings[44]
            , (android.widget.TextView) bindings[49]
            , (android.widget.LinearLayout) bindings[52]
            , (android.widget.TextView) bindings[33]
            , (android.widget.TextView) bindings[38]
            , (android.widget.TextView) bindings[43]
            , (android.widget.TextView) bindings[48]
            , (android.widget.LinearLayout) bindings[32]
            , (android.widget.LinearLayout) bindings[37]
            , (android.widget.LinearLayout) bindings[42]
            , (android.widget.LinearLayout) bindings[47]
            , (android.widget.TextView) bindings[35]
            , (android.widget.TextView) bindings[40]
            , (android.widget.TextView) bindings[45]
            , (android.widget.TextView) bindings[50]
            , (com.dormevio.bpps.ui.main.BatteryLevelView) bindings[30]
            , (android.widget.TextView) bindings[84]
            , (android.widget.TextView) bindings[82]
            , (android.widget.TextView) bindings[92]
            , (android.widget.TextView) bindings[31]
            , (android.widget.TextView) bindings[80]
            , (android.widget.TextView) bindings[29]
            , (android.widget.TextView) bindings[90]
            , (android.widget.TextView) bindings[88]
            , (android.widget.TextView) bindings[86]
            , (android.widget.LinearLayout) bindings[78]
            , (android.widget.TextView) bindings[25]
            , (com.dormevio.bpps.ui.main.BatteryLevelView) bindings[24]
            , (android.widget.TextView) bindings[73]
            , (android.widget.TextView) bindings[71]
            , (android.widget.TextView) bindings[23]
            , (android.widget.LinearLayout) bindings[69]
            , (android.widget.TextView) bindings[75]
            , (android.widget.TextView) bindings[77]
            , (android.widget.TextView) bindings[26]
            , (androidx.recyclerview.widget.RecyclerView) bindings[59]
            , (android.widget.TextView) bindings[58]
            , (android.widget.FrameLayout) bindings[1]
            , (android.widget.ProgressBar) bindings[55]
            , (android.widget.ProgressBar) bindings[60]
            , (android.widget.TextView) bindings[27]
            , (androidx.recyclerview.widget.RecyclerView) bindings[61]
            , (androidx.recyclerview.widget.RecyclerView) bindings[93]
            , (android.widget.TextView) bindings[54]
            , (android.widget.ImageView) bindings[57]
            , (com.github.mikephil.charting.charts.BarChart) bindings[21]
            , (android.widget.TextView) bindings[63]
            , (android.widget.TextView) bindings[65]
            , (android.widget.TextView) bindings[67]
            , (android.widget.LinearLayout) bindings[62]
            , (android.widget.TextView) bindings[64]
            , (android.widget.TextView) bindings[66]
            , (android.widget.TextView) bindings[68]
            , (android.widget.TextView) bindings[5]
            , (android.widget.LinearLayout) bindings[6]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[12]
            , (android.widget.TextView) bindings[11]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[20]
            , (android.widget.TextView) bindings[19]
            , (android.widget.TextView) bindings[18]
            , (android.widget.TextView) bindings[17]
            , (android.widget.TextView) bindings[16]
            , (android.widget.TextView) bindings[15]
            , (android.widget.TextView) bindings[14]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[70]
            , (android.widget.TextView) bindings[72]
            , (android.widget.TextView) bindings[74]
            , (android.widget.TextView) bindings[76]
            , (android.widget.TextView) bindings[22]
            , (android.widget.TextView) bindings[28]
            , (android.widget.TextView) bindings[81]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[83]
            , (android.widget.TextView) bindings[85]
            , (android.widget.TextView) bindings[87]
            , (android.widget.TextView) bindings[89]
            , (android.widget.TextView) bindings[91]
            , (android.widget.TextView) bindings[79]
            );
        // Slot 0 is the root itself; it has no entry in the id table, so it is kept in a private
        // field instead of a public one.
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Clears the tag the layout put on the root view; setRootTag then records this binding on
        // the root so it can be found from that view later.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Marks the binding dirty and schedules the first rebind, so hasPendingBindings returns
        // true from construction until executeBindings runs.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Writes 1, the only bit in use, over the all-ones starting value; the lock keeps this
        // write from interleaving with executeBindings reading and clearing the word.
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        // Called outside the lock; ViewDataBinding decides when executeBindings actually runs.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero value counts as pending, whether it is the all-ones starting value or
            // the 1 written by invalidateAll.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
            // Returns true for every variableId and ignores the object, so nothing is stored and
            // nothing is scheduled.
            return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Always false, so no field change ever asks for a rebind; with zero observed fields there
        // is nothing to react to.
        return false;
    }

    @Override
    protected void executeBindings() {
        // The copy taken below is never read after the lock is released, because no view here has
        // bound expressions to refresh; a run only clears the pending state.
        long dirtyFlags = 0;
        synchronized(this) {
            // Reading and zeroing under one lock means an invalidateAll that lands afterwards sets
            // the word again and requests a new rebind, rather than being wiped by this run.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
