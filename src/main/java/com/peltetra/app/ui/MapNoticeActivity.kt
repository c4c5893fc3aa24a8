/*
 * Shows a notice screen that either closes on back or opens MapDrawActivity for a result. When
 * that screen returns RESULT_OK with a non-null Intent, the same Intent becomes this activity's
 * result and the notice closes, so the caller gets the drawing data directly. Any other outcome
 * leaves the notice open.
 */
package com.peltetra.app.ui

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.peltetra.app.databinding.ActivityMapNoticeBinding
import android.os.Bundle

class MapNoticeActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMapNoticeBinding

    /**
     * Registered as a property initializer so it exists before the activity starts, because the
     * result API needs registration before the STARTED state.
     */
    private val mapDrawLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            if (data != null) {
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMapNoticeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener {
            finish()
        }

        binding.btnContinueDraw.setOnClickListener {
            val intent = Intent(this, MapDrawActivity::class.java)
            mapDrawLauncher.launch(intent)
        }
    }
}
