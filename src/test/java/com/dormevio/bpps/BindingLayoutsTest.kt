/*
 * Inflates six binding layouts under the app theme and checks by reflection that each public view
 * field of every binding is filled and lies inside that binding's root. A layout whose widget no
 * longer matches a binding's cast fails while it inflates; a view missing from the layout shows up
 * as a null field.
 */
package com.dormevio.bpps

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import com.dormevio.bpps.databinding.BleDeviceSelectFragmentBinding
import com.dormevio.bpps.databinding.ContarchSettingsFragmentBinding
import com.dormevio.bpps.databinding.FragmentMessagesBinding
import com.dormevio.bpps.databinding.GbrafeSettingsFragmentBinding
import com.dormevio.bpps.databinding.MainFragmentBinding
import com.dormevio.bpps.databinding.SettingsFragmentBinding
import java.lang.reflect.Modifier
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BindingLayoutsTest {
    @Test
    fun eachBindingLayoutInflatesWithEveryBoundViewInPlace() {
        // Wraps the application in the app theme so themed attributes in the layouts resolve
        // during inflation.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Bpps)
        val inflater = LayoutInflater.from(context)
        val bindings = listOf(
            MainFragmentBinding.inflate(inflater),
            SettingsFragmentBinding.inflate(inflater),
            GbrafeSettingsFragmentBinding.inflate(inflater),
            ContarchSettingsFragmentBinding.inflate(inflater),
            BleDeviceSelectFragmentBinding.inflate(inflater),
            FragmentMessagesBinding.inflate(inflater)
        )
        for (binding in bindings) {
            // The public view fields are declared on the base binding class, hence superclass; the
            // Impl's own root field is private and not included.
            val fields = binding.javaClass.superclass.declaredFields.filter { Modifier.isPublic(it.modifiers) }
            // Guards against passing with no field checked at all.
            assertTrue(fields.isNotEmpty())
            for (field in fields) {
                // Each field is cast to View, so a public field of another type would fail here.
                val view = field.get(binding) as View?
                val name = "${binding.javaClass.simpleName}.${field.name}"
                assertTrue("$name is bound", view != null)
                // Walks parent links up from the view; the chain must reach binding.root, while a
                // view from another tree would end at its own root.
                assertTrue("$name lies in the inflated layout",
                    generateSequence(view) { it.parent as? View }.contains(binding.root))
            }
        }
    }
}
