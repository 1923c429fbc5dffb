/*
 * Edits the contarch settings held in the shared view model: a program enable switch plus RSSI
 * threshold, RSSI hysteresis, time in and time out. Each value row opens a DialogEditNumber with
 * the current value, fixed bounds and a code from 0 to 3. The dialog reports back through
 * onDialogEditNumberFinished, which uses that code to pick the setting to store and the label to
 * refresh. The switch writes straight to the settings on each click.
 */
package com.dormevio.bpps.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil

import com.dormevio.bpps.BppsApp
import com.dormevio.bpps.R
import com.dormevio.bpps.databinding.ContarchSettingsFragmentBinding

class ContarchSettingsFragment : UpdateSettingsFragment(), DialogEditNumber.DialogEditNumberNotify {
    private lateinit var binding:ContarchSettingsFragmentBinding
    override fun getSettingsTitle(): String = getString(R.string.gtokenSettings)
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate(
            inflater, R.layout.contarch_settings_fragment, container,
            false
        )

        onViewCreated(binding.root)
        val app = context?.applicationContext as BppsApp
        // The setting is an Int: nonzero shows as checked, and a click stores 1 or 0.
        binding.programEnable?.isChecked = viewModel.settings.contarchProgramEnable != 0
        binding.programEnable?.setOnClickListener{
            viewModel.settings.contarchProgramEnable = (if(binding.programEnable.isChecked)1 else 0)
        }


        binding.settingsRssiHysteresisLayout?.setOnClickListener{
            // Code 1 routes the result to contarchRssiHysteresis, with bounds 0 to 90.
            DialogEditNumber(activity, getString(R.string.rssiHysteresis), viewModel.settings.contarchRssiHysteresis,
                0, 90, this@ContarchSettingsFragment, 1)
        }
        // Labels are filled from the settings once here; later changes reach them only through
        // onDialogEditNumberFinished.
        binding.settingsRssiHysteresisValue?.text = "${viewModel.settings.contarchRssiHysteresis}"

        binding.settingsRssiThresholdLayout?.setOnClickListener{
            // Code 0 is the threshold, with bounds -90 to 0.
            DialogEditNumber(activity, getString(R.string.rssiThreshold), viewModel.settings.contarchRssiThreshold,
                -90, 0, this@ContarchSettingsFragment, 0)
        }
        binding.settingsRssiThreshValue?.text = "${viewModel.settings.contarchRssiThreshold}"


        binding.settingsTimeInLayout?.setOnClickListener{
            // Time in uses code 2 and time out code 3, both with bounds 0 to 999.
            DialogEditNumber(activity, getString(R.string.timeIn), viewModel.settings.contarchTimeIn,
                0, 999, this@ContarchSettingsFragment, 2)
        }
        binding.settingsTimeInValue?.text = "${viewModel.settings.contarchTimeIn}"

        binding.settingsTimeOutLayout?.setOnClickListener{
            DialogEditNumber(activity, getString(R.string.timeOut), viewModel.settings.contarchTimeOut,
                0, 999, this@ContarchSettingsFragment, 3)
        }
        binding.settingsTimeOutValue?.text = "${viewModel.settings.contarchTimeOut}"



        return binding.root

    }

    /**
     * The codes must match those passed when each dialog was opened, and unknown codes are
     * ignored. Example: the threshold dialog returning -70 with code 0 sets contarchRssiThreshold
     * to -70 and shows "-70".
     */
    override fun onDialogEditNumberFinished(notifyParam: Int, value: Int) {
        when(notifyParam){
            0 ->{
                viewModel.settings.contarchRssiThreshold = value
                binding.settingsRssiThreshValue.text = "${value}"
            }
            1 ->{
                viewModel.settings.contarchRssiHysteresis = value
                binding.settingsRssiHysteresisValue.text = "${value}"
            }
            2 ->{
                viewModel.settings.contarchTimeIn = value
                binding.settingsTimeInValue.text = "${value}"
            }
            3 ->{
                viewModel.settings.contarchTimeOut = value
                binding.settingsTimeOutValue.text = "${value}"
            }
        }
    }
}
