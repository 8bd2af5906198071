/*
 * Hosts a single WebView that loads the bundled index.html on first resume and talks back through
 * the androidApp bridge for the start URL and auth token. onCreate records a start URL from search
 * or view intents and starts a background update check, onResume configures the WebView, and
 * onDestroy tears it down. Back walks the WebView history first, then needs a second press to
 * leave.
 */
package ru.norlanor.vplaytv.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import io.github.g00fy2.versioncompare.Version
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.result.Result as FuelResult

import media.app.core.StorageManager
import media.app.core.util.UpdateManager
import media.app.core.web.ChromeClient
import media.app.core.web.Client

import ru.norlanor.vplaytv.R
import ru.norlanor.vplaytv.network.Update

class WebActivity : AppCompatActivity(R.layout.web_activity) {
    private lateinit var mContainer: FrameLayout
    private lateinit var mContext: Context
    private lateinit var mWebView: WebView

    /**
     * Keeps onResume from loading index.html again on later resumes; set once the first loadUrl is
     * issued and reset in onDestroy.
     */
    private var pageLoaded = false
    /**
     * True for two seconds after a back press at the start of history.
     */
    private var exitPending = false
    /**
     * Start URL handed to the page through getInterfaceUrl; null means the main page.
     */
    private var interfaceUrl: String? = null

    override fun onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack()
        } else {
            // The stored interface_url is reset to the main page on every back press at the start
            // of history, whether or not this press then exits.
            mWebView.evaluateJavascript(
                "localStorage.setItem('interface_url', 'http://api.streaming.example/main')",
                NoOpValueCallback
            )
            // second press within two seconds exits
            if (exitPending) {
                super.onBackPressed()
            } else {
                Toast.makeText(baseContext, R.string.notify_press_back_again, Toast.LENGTH_SHORT).show()
                exitPending = true
                // The reset runs on the main looper, the same thread that reads exitPending here.
                Handler(Looper.getMainLooper()).postDelayed({ exitPending = false }, 2000L)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the layout given to the constructor inflates with this
        // theme.
        setTheme(R.style.vPlay)

        super.onCreate(savedInstanceState)

        mContainer = findViewById<FrameLayout>(R.id.container)
        mWebView = findViewById<WebView>(R.id.webview_activity)

        mContext = this

        //check update
        Thread{
            val manager = FuelManager()
            manager.basePath = "http://api.streaming.example/"
            // Fuel uses an absolute URL as given, so basePath plays no part in this request.
            val (_, _, result) = manager.get("http://updates.example/app.php")
                .responseObject(Update.Deserializer())
            val update = when (result) {
                is FuelResult.Success -> result.value
                is FuelResult.Failure -> null
            }
            UpdateManager.update = update
            val shouldUpdate = if (update != null) {
                // An update is offered only when the server version compares higher than 1.3: 1.4
                // or 1.3.1 qualifies, 1.3 does not.
                Version(update.version).isHigherThan("1.3")
            } else {
                false
            }
            if (shouldUpdate) {
                val pending = UpdateManager.update
                if (pending != null) {
                    val intent = Intent(mContext, UpdateActivity::class.java)
                    intent.putExtra("version", pending.version)
                    intent.putExtra("path", pending.path)
                    intent.putExtra("changelog", pending.changelog)
                    startActivity(intent)
                }
            }
        }.start()

        // A search intent carries the content id as the last path segment of its data, so data
        // ending in /123 gives view?id=123; without data, interfaceUrl stays as it was.
        if (Intent.ACTION_SEARCH == intent.action) {
            val query =
                intent.data?.lastPathSegment
            if (query != null) {
                interfaceUrl = "http://api.streaming.example/view?id=$query"
            }
        }
        if (Intent.ACTION_VIEW == intent.action) {
            // A view intent without data still sets interfaceUrl, to the string of Uri.EMPTY, so
            // getInterfaceUrl no longer falls back to the main page.
            interfaceUrl = (intent.data ?: Uri.EMPTY).toString()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        mContainer.removeAllViews()
        mWebView.clearHistory()

        mWebView.onPause()
        mWebView.removeAllViews()
        mWebView.pauseTimers()
        // pauseTimers applies to every WebView in the process, not just this one.
        mWebView.destroy()

        pageLoaded = false

        super.onDestroy()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            Log.d("VPLAY", "Menu key pressed")
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.exit -> {
                finishAfterTransition()
                true
            }
            R.id.clearcache -> {
                // Passing true also deletes disk-cached files; the reload then refetches the page,
                // which otherwise keeps coming from the cache under LOAD_CACHE_ELSE_NETWORK.
                mWebView.clearCache(true)
                mWebView.reload()
                true
            }
            else -> false
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Settings, the bridge and both clients are applied again on every resume; only the initial
     * loadUrl is guarded by pageLoaded.
     */
    override fun onResume() {
        super.onResume()

        mWebView.onResume()

        mWebView.isFocusable = true

        // Zero leaves the initial zoom to WebView's default, which here follows
        // loadWithOverviewMode and useWideViewPort.
        mWebView.setInitialScale(0)

        // enable Javascript
        val webSettings = mWebView.settings
        webSettings.javaScriptEnabled = true

        // database enabled
        webSettings.databaseEnabled = true

        // support localStorage
        webSettings.domStorageEnabled = true

        // allowFileAccess
        webSettings.allowFileAccess = true

        // allow mixed content
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

        // disable gesture playback audio or video.
        webSettings.mediaPlaybackRequiresUserGesture = false

        webSettings.loadWithOverviewMode = true

        webSettings.useWideViewPort = true

        // prefer cache, fall back to network
        webSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK

        // support contentURL
        webSettings.allowContentAccess = true;

        // Page scripts see this object as window.androidApp and can call only its
        // @JavascriptInterface methods, which run on a WebView background thread rather than the
        // main thread.
        mWebView.addJavascriptInterface(WebAppBridge(), "androidApp")
        mWebView.webViewClient = Client(this)
        mWebView.webChromeClient = ChromeClient()

        mWebView.requestFocus()

        if (!pageLoaded) {
            mWebView.loadUrl("file:///android_asset/index.html")
            pageLoaded = true
        }
    }

    inner class WebAppBridge {

        @JavascriptInterface
        fun setToken(token: String?){
            // A null or blank token is dropped, so this call never replaces a stored token with an
            // empty one.
            if (!token.isNullOrBlank()){
                StorageManager.saveToken(token)
            }
        }

        @JavascriptInterface
        fun getInterfaceUrl(): String {
            return interfaceUrl ?: "http://api.streaming.example/main"
        }
    }

    fun openPlayer(str: String): Boolean {
        val splits = str.split(":::::")

        // Only the first two parts are used; any text after a second separator is ignored.
        val intent = if (splits.size > 1) {
            Intent(Intent.ACTION_VIEW, Uri.parse(splits[1])).setDataAndType(
                Uri.parse(splits[1]),
                splits[0]
            )
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(str)).apply {
                if (str.startsWith("magnet:")) {
                    data = Uri.parse(str)
                } else {
                    setDataAndType(Uri.parse(str), "video/mkv")
                }
            }
        }
        return try {
            startActivity(intent)
            false
        } catch (e: ActivityNotFoundException) {
            true
        }
    }
}
