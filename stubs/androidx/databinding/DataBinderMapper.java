// Stand-in for the androidx.databinding runtime (not served by a registry here): maps a layout id
// to the binding class generated for it.
package androidx.databinding;

import android.view.View;

public abstract class DataBinderMapper {
    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId);
}
