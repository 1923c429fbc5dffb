/*
 * Chooses a binding class for an inflated layout: getDataBinder compares the layout resource id
 * with six of the app's layouts and wraps the given view in the matching binding. The binding
 * component is passed through unchanged.
 */
package androidx.databinding;

import android.view.View;

import com.dormevio.bpps.R;
import com.dormevio.bpps.databinding.BleDeviceSelectFragmentBindingImpl;
import com.dormevio.bpps.databinding.ContarchSettingsFragmentBindingImpl;
import com.dormevio.bpps.databinding.FragmentMessagesBindingImpl;
import com.dormevio.bpps.databinding.GbrafeSettingsFragmentBindingImpl;
import com.dormevio.bpps.databinding.MainFragmentBindingImpl;
import com.dormevio.bpps.databinding.SettingsFragmentBindingImpl;

/**
 * Maps each of the app's binding layouts to its binding class, as the data binding build would
 * generate it. A layout without a binding gives null.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Ids are compared one after another with ==, and each layout id leads to exactly one
        // binding class. A layout that gains a binding needs its own branch here, or it falls
        // through to the null at the end and its views stay unbound.
        if (layoutId == R.layout.main_fragment) {
            return new MainFragmentBindingImpl(component, view);
        } else if (layoutId == R.layout.settings_fragment) {
            return new SettingsFragmentBindingImpl(component, view);
        } else if (layoutId == R.layout.gbrafe_settings_fragment) {
            return new GbrafeSettingsFragmentBindingImpl(component, view);
        } else if (layoutId == R.layout.contarch_settings_fragment) {
            return new ContarchSettingsFragmentBindingImpl(component, view);
        } else if (layoutId == R.layout.ble_device_select_fragment) {
            return new BleDeviceSelectFragmentBindingImpl(component, view);
        } else if (layoutId == R.layout.fragment_messages) {
            return new FragmentMessagesBindingImpl(component, view);
        }
        return null;
    }
}
