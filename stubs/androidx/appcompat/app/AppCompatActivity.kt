// Stand-in for androidx.appcompat's AppCompatActivity (served only as an AAR): the members this app calls.
package androidx.appcompat.app

import android.app.Activity
import android.os.Bundle

open class AppCompatActivity(private val contentLayoutId: Int) : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(contentLayoutId)
    }
}
