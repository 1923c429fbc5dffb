/*
 * Binds a settings screen for GBraFe-type devices to the viewModel.settings object that it
 * inherits from UpdateSettingsFragment. When the view is created, each switch is set from an Int
 * flag, where nonzero means on, and its click listener writes back 1 or 0. Each numeric row shows
 * its current value and, when tapped, opens a DialogEditNumber with a minimum, a maximum and an
 * index from 0 to 12. The dialog reports back through onDialogEditNumberFinished, which uses that
 * index to choose which field to store and which label to refresh. After a save, each linked
 * GBraFe device has its processor terminated and a new one created.
 */
package com.dormevio.bpps.ui.main

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import com.dormevio.bpps.BppsApp
import com.dormevio.bpps.R
import com.dormevio.bpps.databinding.GbrafeSettingsFragmentBinding

/**
 * Implementing DialogEditNumberNotify is what lets every dialog below take this fragment as its
 * callback target.
 */
class GBrafeSettingsFragment : UpdateSettingsFragment(), DialogEditNumber.DialogEditNumberNotify {
    /**
     * Assigned at the start of onCreateView. onDialogEditNumberFinished writes to it, which works
     * because dialogs are only opened from click listeners that are attached after this
     * assignment.
     */
    private lateinit var binding: GbrafeSettingsFragmentBinding
    override fun getSettingsTitle(): String =
        getString(R.string.gbrageSettings)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the root is returned from onCreateView, and the fragment
        // host attaches it.
        binding = DataBindingUtil.inflate(inflater, R.layout.gbrafe_settings_fragment, container, false)
        // Calls the base class's one-argument onViewCreated on the new root before any of the
        // reads of viewModel.settings below.
        onViewCreated(binding.root)
        val app = context?.applicationContext as BppsApp

        // The flag is stored as an Int, so any nonzero value shows as checked. For example, a
        // stored 2 appears checked and becomes 1 after the next click.
        binding.programEnable.isChecked = viewModel.settings.gbrafeProgramEnable != 0

        // When the listener runs, isChecked already holds the state after the tap, so the stored
        // value always matches what the switch shows.
        binding.programEnable.setOnClickListener {
            viewModel.settings.gbrafeProgramEnable = if(binding.programEnable.isChecked) 1 else 0
        }

        binding.advertisingMode.isChecked = viewModel.settings.gbrafeAdvertising != 0

        binding.advertisingMode.setOnClickListener {
            viewModel.settings.gbrafeAdvertising = if(binding.advertisingMode.isChecked) 1 else 0
        }

        binding.autoMeasure.isChecked = viewModel.settings.gbrafeAutoMeasureEnable != 0

        binding.autoMeasure.setOnClickListener{
            viewModel.settings.gbrafeAutoMeasureEnable = if(binding.autoMeasure.isChecked) 1 else 0
        }

        binding.autoMeasureContinuous.isChecked = viewModel.settings.gbrafeAutoMeasureContinuous != 0

        binding.autoMeasureContinuous.setOnClickListener{
            viewModel.settings.gbrafeAutoMeasureContinuous = if(binding.autoMeasureContinuous.isChecked) 1 else 0
        }

        binding.autoMeasureSpo2.isChecked = viewModel.settings.gbrafeAutoMeasureSpO2Enable != 0

        binding.autoMeasureSpo2.setOnClickListener {
            viewModel.settings.gbrafeAutoMeasureSpO2Enable = if(binding.autoMeasureSpo2.isChecked) 1 else 0
        }

        binding.autoMeasureActivity.isChecked = viewModel.settings.gbrafeAutoMeasureActivityEnable != 0

        binding.autoMeasureActivity.setOnClickListener {
            viewModel.settings.gbrafeAutoMeasureActivityEnable = if(binding.autoMeasureActivity.isChecked) 1 else 0
        }

        binding.autoMeasureTmpr.isChecked = viewModel.settings.gbrafeAutoMeasureTemperatureEnable != 0

        binding.autoMeasureTmpr.setOnClickListener {
            viewModel.settings.gbrafeAutoMeasureTemperatureEnable = if(binding.autoMeasureTmpr.isChecked) 1 else 0
        }

        // The last argument is the notify index that onDialogEditNumberFinished later receives.
        // Here 0 maps back to gbrafeAutoMeasurePauseSuccess, and the dialog is offered the range 1
        // to 32767.
        binding.autoMeasurePauseSuccessLayout.setOnClickListener {
            DialogEditNumber(activity as Activity?, getString(R.string.autoMeasurePauseSuccess),
                viewModel.settings.gbrafeAutoMeasurePauseSuccess, 1, 32767, this, 0)
        }
        // The label is filled once here from the stored value. After that, only
        // onDialogEditNumberFinished updates it.
        binding.autoMeasurePauseSuccessValue.text = "${viewModel.settings.gbrafeAutoMeasurePauseSuccess}"

        binding.autoMeasurePauseFailedLayout.setOnClickListener {
            DialogEditNumber(activity as Activity?, getString(R.string.autoMeasurePauseFailed),
                viewModel.settings.gbrafeAutoMeasurePauseFailed, 1, 32767, this, 1)
        }
        binding.autoMeasurePauseFailedValue.text = "${viewModel.settings.gbrafeAutoMeasurePauseFailed}"

        binding.autoMeasureDurationLayout.setOnClickListener {
            DialogEditNumber(activity as Activity?, getString(R.string.autoMeasureDuration),
                viewModel.settings.gbrafeAutoMeasureDuration, 1, 32767, this, 2)
        }
        binding.autoMeasureDurationValue.text = "${viewModel.settings.gbrafeAutoMeasureDuration}"

        binding.autoMeasureHrConfLayout.setOnClickListener {
            // Both confidence thresholds, here with index 3 and below with index 4, are offered
            // the narrower range 1 to 100.
            DialogEditNumber(activity as Activity?, getString(R.string.autoMeasureHrConfThresh),
                viewModel.settings.gbrafeAutoMeasureHrConfThresh, 1, 100, this, 3)
        }
        binding.autoMeasureHrConfValue.text = "${viewModel.settings.gbrafeAutoMeasureHrConfThresh}"

        binding.autoMeasureSpo2ConfLayout.setOnClickListener {
            DialogEditNumber(activity as Activity?, getString(R.string.autoMeasureSpo2ConfThresh),
                viewModel.settings.gbrafeAutoMeasureSpo2ConfThresh, 1, 100, this, 4)
        }
        binding.autoMeasureSpo2ConfValue.text = "${viewModel.settings.gbrafeAutoMeasureSpo2ConfThresh}"

        binding.autoMeasureContinuousRemovedPauseLayout.setOnClickListener {
            DialogEditNumber(activity as Activity?, getString(R.string.continuosRemovedPause),
                viewModel.settings.gbrafeContinuosRemovedPause, 1, 32767, this, 5)
        }
        binding.autoMeasureContinuousRemovedPauseValue.text = "${viewModel.settings.gbrafeContinuosRemovedPause}"

        binding.autoMeasureActivityPeriodLayout.setOnClickListener {
            DialogEditNumber(activity as Activity?, getString(R.string.autoMeasureActivityPeriod),
                viewModel.settings.gbrafeAutoMeasureActivityPeriod, 1, 32767, this, 6)
        }
        binding.autoMeasureActivityPeriodValue.text = "${viewModel.settings.gbrafeAutoMeasureActivityPeriod}"

        binding.autoMeasureTmprPeriodLayout.setOnClickListener{
            DialogEditNumber(activity as Activity?, getString(R.string.autoMeasureTemperaturePeriod),
                viewModel.settings.gbrafeAutoMeasureTemperaturePeriod, 1, 32767, this, 7)
        }
        binding.autoMeasureTmprPeriodValue.text = "${viewModel.settings.gbrafeAutoMeasureTemperaturePeriod}"


        binding.hitThresholdLayout.setOnClickListener {
            DialogEditNumber(activity as Activity?, getString(R.string.hitThreshold),
                viewModel.settings.gbrafeHitThreshold, 1, 32767, this, 8)
        }
        binding.hitThresholdValue.text = "${viewModel.settings.gbrafeHitThreshold}"

        binding.hitDurationLayout.setOnClickListener {
            // Hit duration, and freefall duration below, are offered at most 255, unlike the
            // thresholds, which allow up to 32767.
            DialogEditNumber(activity as Activity?, getString(R.string.hitDuration),
                viewModel.settings.gbrafeHitDuration, 1, 255, this, 9)
        }
        binding.hitDurationValue.text = "${viewModel.settings.gbrafeHitDuration}"

        binding.freefallThresholdLayout.setOnClickListener {
            DialogEditNumber(activity as Activity?, getString(R.string.freefallThreshold),
                viewModel.settings.gbrafeFreefallThreshold, 1, 32767, this, 10)
        }
        binding.freefallThresholdValue.text = "${viewModel.settings.gbrafeFreefallThreshold}"

        binding.freefallDurationLayout.setOnClickListener {
            DialogEditNumber(activity as Activity?, getString(R.string.freefallDuration),
                viewModel.settings.gbrafeFreefallDuration, 1, 255, this, 11)
        }
        binding.freefallDurationValue.text = "${viewModel.settings.gbrafeFreefallDuration}"

        binding.gbrafePollPeriodLayout.setOnClickListener {
            // The poll period has the tightest range, 1 to 60, and uses the last index, 12.
            DialogEditNumber(activity as Activity?, getString(R.string.gbrafePollPeriod),
                viewModel.settings.gbrafePollPeriod, 1, 60, this, 12)
        }
        binding.gbrafePollPeriodValue.text = "${viewModel.settings.gbrafePollPeriod}"

        return binding.root
    }

    /**
     * Only forwards to the superclass and adds no behaviour of its own.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Receives the index that was passed as the last argument to DialogEditNumber in onCreateView,
     * so each case must stay paired with that call. For example, tapping the hit duration row
     * passes 9; if the dialog returns 50, gbrafeHitDuration becomes 50 and the label shows "50".
     * This method does no range check of its own. An index with no case leaves both the settings
     * and the views unchanged, because the when has no else branch.
     */
    override fun onDialogEditNumberFinished(notifyParam: Int, value: Int) {
        when(notifyParam) {
            0 -> {
                viewModel.settings.gbrafeAutoMeasurePauseSuccess = value
                binding.autoMeasurePauseSuccessValue.text = "$value"
            }
            1 -> {
                viewModel.settings.gbrafeAutoMeasurePauseFailed = value
                binding.autoMeasurePauseFailedValue.text = "$value"
            }
            2 -> {
                viewModel.settings.gbrafeAutoMeasureDuration = value
                binding.autoMeasureDurationValue.text = "$value"
            }
            3 -> {
                viewModel.settings.gbrafeAutoMeasureHrConfThresh = value
                binding.autoMeasureHrConfValue.text = "$value"
            }
            4 -> {
                viewModel.settings.gbrafeAutoMeasureSpo2ConfThresh = value
                binding.autoMeasureSpo2ConfValue.text = "$value"
            }
            5 -> {
                viewModel.settings.gbrafeContinuosRemovedPause = value
                binding.autoMeasureContinuousRemovedPauseValue.text = "$value"
            }

            6 -> {
                viewModel.settings.gbrafeAutoMeasureActivityPeriod = value
                binding.autoMeasureActivityPeriodValue.text = "$value"
            }
            7 -> {
                viewModel.settings.gbrafeAutoMeasureTemperaturePeriod = value
                binding.autoMeasureTmprPeriodValue.text = "$value"
            }

            8 -> {
                viewModel.settings.gbrafeHitThreshold = value
                binding.hitThresholdValue.text = "$value"
            }
            9 -> {
                viewModel.settings.gbrafeHitDuration = value
                binding.hitDurationValue.text = "$value"
            }
            10 -> {
                viewModel.settings.gbrafeFreefallThreshold = value
                binding.freefallThresholdValue.text = "$value"
            }
            11 -> {
                viewModel.settings.gbrafeFreefallDuration = value
                binding.freefallDurationValue.text = "$value"
            }

            12 -> {
                viewModel.settings.gbrafePollPeriod = value
                binding.gbrafePollPeriodValue.text = "$value"
            }
        }
    }

    /**
     * The superclass save runs first, and only then are the device processors rebuilt.
     */
    override fun onSettingsSaved() {
        super.onSettingsSaved()
        val app = context?.applicationContext as BppsApp
        // Restart the processors of all linked GBraFe devices so they pick up the new settings
        for(linkItem in app.linkList.entries){
            // Links of any other device type keep their current processors.
            if(linkItem.value.persist.deviceType != BppsApp.DeviceType.GBraFe) continue
            // The safe call means a link with no processor skips terminate but still gets a new
            // processor on the next line.
            linkItem.value.processor?.terminate()
            // Passes the entry looked up again by key from linkList, not the value of the entry
            // being iterated.
            app.createLinkDeviceProcessor(app.linkList[linkItem.key])
        }
    }
}
