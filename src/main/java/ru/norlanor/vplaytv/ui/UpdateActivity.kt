/*
 * Shows the version and changelog from the launching intent's extras, one per line, and a tap on
 * download opens the path extra with ACTION_VIEW; a missing version or changelog extra is shown as
 * "null".
 */
package ru.norlanor.vplaytv.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import ru.norlanor.vplaytv.R

class UpdateActivity : AppCompatActivity(R.layout.update_activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.changelog).text = intent.getStringExtra("version") + "\n" + intent.getStringExtra("changelog")
        findViewById<TextView>(R.id.download).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("path"))))
        }
    }
}
