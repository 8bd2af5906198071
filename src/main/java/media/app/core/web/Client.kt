/*
 * Keeps http, https and file pages loading in the WebView, while any other scheme is cancelled and
 * handed to WebActivity.openPlayer; ChromeClient adds nothing to WebChromeClient.
 */
package media.app.core.web

import android.net.Uri
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import ru.norlanor.vplaytv.ui.WebActivity

class Client(private val activity: WebActivity) : WebViewClient() {

    // web pages stay in the WebView, other links (magnet:, "type:::::url") go to the player
    override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
        val web = Uri.parse(url).scheme in listOf("http", "https", "file")
        if (!web) activity.openPlayer(url)
        return !web
    }
}

class ChromeClient : WebChromeClient()
