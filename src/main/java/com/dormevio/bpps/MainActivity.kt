package com.dormevio.bpps

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dormevio.bpps.ui.main.MainFragment

/**
 * The launcher activity: hosts the app's screens in R.id.container, starting with MainFragment.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val app = application as BppsApp
        // Opened from the message notification: the main screen then opens the messages.
        if (intent.getStringExtra("Notification") != null)
            app.newMessagesShow = true
        app.onActivityCreate(this)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, MainFragment.newInstance())
                .commit()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        (application as BppsApp).onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    // The up arrow of the settings and messages screens goes back to the previous screen.
    override fun onSupportNavigateUp(): Boolean {
        supportFragmentManager.popBackStack()
        return true
    }
}
