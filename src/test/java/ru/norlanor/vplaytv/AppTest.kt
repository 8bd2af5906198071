/*
 * Robolectric tests that launch WebActivity and inspect its WebView shadow, drive the JavaScript
 * bridge, menu and back key, and run the channel worker against ApiServer. ApiServer reaches the
 * app's fixed hosts by setting the JVM HTTP proxy, so any test that starts one leaves it in api
 * for stop() to shut down. Published channels and programs are read back from the inserts recorded
 * by the shadow content resolver. Since App.onCreate starts a worker thread named WorkManager,
 * settle joins that thread so its requests and inserts cannot mix with a test's own.
 */
package ru.norlanor.vplaytv

import android.content.Intent
import android.content.Intent.ACTION_VIEW
import android.media.tv.TvContract
import android.net.Uri
import android.webkit.WebView
import android.widget.TextView
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.runBlocking
import media.app.core.StorageManager
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Robolectric.buildActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import ru.norlanor.vplaytv.service.channel.ChannelJobService
import ru.norlanor.vplaytv.ui.UpdateActivity
import ru.norlanor.vplaytv.ui.WebActivity
import server.ApiServer
import unnamed.RequestHeaderSetter

@RunWith(RobolectricTestRunner::class)
class AppTest {

    /**
     * Robolectric has already run onCreate on this application, so StorageManager is set and a
     * worker has been queued.
     */
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * The shadow records inserts and deletes, and queries get cursors only where a test sets them.
     */
    private val resolver get() = shadowOf(app.contentResolver)
    private var api: ApiServer? = null

    @Before // the app's own worker ends before a test starts a server
    fun settle() = Thread.getAllStackTraces().keys.filter { it.name == "WorkManager" }.forEach { it.join(9000) }

    @After
    fun stop() {
        api?.stop()
    }

    /**
     * setup() takes the activity through create, start, resume and visible before returning it.
     */
    private fun launch(intent: Intent? = null) = buildActivity(WebActivity::class.java, intent).setup().get()

    private val WebActivity.view get() = shadowOf(findViewById<WebView>(R.id.webview_activity))

    private val WebActivity.bridge get() = view.getJavascriptInterface("androidApp") as WebActivity.WebAppBridge

    // the update check runs on its own thread
    private fun startedOnLaunch(): Intent? {
        val activity = launch()
        // Polls 100 times at 50 ms, about 5 s, and returns the first started activity, else null.
        repeat(100) { shadowOf(activity).nextStartedActivity?.let { return it }; Thread.sleep(50) }
        return null
    }

    // channels as "<internal provider id> <name>", programs as "<channel id>: <title>"
    private fun published() = resolver.insertStatements.map { it.contentValues }.map {
        if (it.containsKey("channel_id")) "${it["channel_id"]}: ${it["title"]}" else "${it["internal_provider_id"]} ${it["display_name"]}"
    }

    @Test
    fun launchLoadsTheShellPageOnce() {
        val page = buildActivity(WebActivity::class.java).setup()
        // Throws if the shell page is missing from assets.
        page.get().assets.open("index.html").close()
        assertEquals("file:///android_asset/index.html", page.get().view.lastLoadedUrl)
        // After loading about:blank by hand, pause and resume must leave it as the last URL, so
        // the shell page is loaded only on create.
        page.get().findViewById<WebView>(R.id.webview_activity).loadUrl("about:blank")
        assertEquals("about:blank", page.pause().resume().get().view.lastLoadedUrl)
    }

    @Test
    fun bridgeSavesTokenAndGivesInterfaceUrlFromIntents() {
        val bridge = launch().bridge
        // A whitespace-only token must leave auth_token unset.
        bridge.setToken(" ")
        assertFalse(StorageManager.AppPrefs.contains("auth_token"))
        bridge.setToken("abc")
        assertEquals("abc", StorageManager.AppPrefs.getString("auth_token", null))
        assertEquals("http://api.streaming.example/main", bridge.getInterfaceUrl())
        val url = "http://api.streaming.example/view?id=7"
        assertEquals(url, launch(Intent(ACTION_VIEW, Uri.parse(url))).bridge.getInterfaceUrl())
        assertEquals(url, launch(Intent(Intent.ACTION_SEARCH, Uri.parse("content://s/7"))).bridge.getInterfaceUrl())
    }

    @Test
    fun backTwiceWithinTwoSecondsExits() {
        val activity = launch()
        activity.onBackPressed()
        // The first press injects a localStorage.setItem of interface_url into the page instead of
        // exiting.
        assertTrue(activity.view.lastEvaluatedJavascript.startsWith("localStorage.setItem('interface_url'"))
        // Advancing the main looper 2 s lets that press expire, so the next press only arms the
        // exit and the one after finishes the activity.
        idleMainLooper(2, SECONDS)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun menuClearsCacheAndExits() {
        val activity = launch()
        // RoboMenu lets onCreateOptionsMenu inflate the real items, so findItem can return
        // clearcache and exit.
        val menu = RoboMenu(activity).also { activity.onCreateOptionsMenu(it) }
        activity.onOptionsItemSelected(menu.findItem(R.id.clearcache))
        // Clearing the cache must also reload the page exactly once.
        assertTrue(activity.view.wasClearCacheCalled() && activity.view.reloadInvocations == 1)
        activity.onOptionsItemSelected(menu.findItem(R.id.exit))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun clientHandsPlayerLinksToOpenPlayer() {
        val activity = launch()
        // Calls the installed WebViewClient directly; the null view is fine because Client never
        // reads it.
        fun open(url: String) = activity.view.webViewClient.shouldOverrideUrlLoading(null, url)
        fun started() = shadowOf(activity).nextStartedActivity.run { "$action $type $data" }
        assertFalse(open("https://api.streaming.example/main"))
        assertTrue(open("video/mp4:::::http://cdn/a") && open("magnet:?xt=1") && open("rtsp://cdn/b"))
        // The starts are expected in reverse order of the opens. A "type:::::url" link becomes a
        // VIEW of the URL with that MIME type, and a magnet link gets no type. An rtsp link is
        // expected as video/mkv.
        assertEquals("$ACTION_VIEW video/mkv rtsp://cdn/b", started())
        assertEquals("$ACTION_VIEW null magnet:?xt=1", started())
        assertEquals("$ACTION_VIEW video/mp4 http://cdn/a", started())
        // With unresolvable starts now throwing ActivityNotFoundException, openPlayer must still
        // return true for a magnet link.
        shadowOf(app).checkActivities(true)
        assertTrue(activity.openPlayer("magnet:?xt=1"))
    }

    @Test
    fun updateCheckOpensUpdateActivityForNewerReleaseOnly() {
        api = ApiServer().start()
        // The default data file's newest release is expected to be 1.4, with the changelog
        // Bookmarks.
        val update = buildActivity(UpdateActivity::class.java, startedOnLaunch()).setup().get()
        assertEquals("1.4\nBookmarks", update.findViewById<TextView>(R.id.changelog).text.toString())
        update.findViewById<TextView>(R.id.download).performClick()
        assertEquals("http://updates.example/1.4.apk", shadowOf(update).nextStartedActivity.dataString)

        api!!.stop()
        // With no server, the check must start nothing; with release-1.3.json served, nothing must
        // start either.
        assertNull(startedOnLaunch())
        api = ApiServer("src/test/resources/release-1.3.json").start()
        assertNull(startedOnLaunch())
    }

    @Test
    fun appStartPublishesListsAndBookmarksAsChannels() {
        api = ApiServer().start()
        // Calling onCreate again queues a fresh worker run, which settle then waits for.
        app.onCreate()
        settle()
        // With no token, only the two list channels appear, each followed by its programs in the
        // server's sort order.
        assertEquals(listOf("1 Популярные фильмы", "1: B", "1: A", "2 Последние обновления сериалов", "4: D", "4: E"), published())
        // Insert 1 is program B, so B's view id is 2; the "#" after it is where the intent part
        // that toUri adds begins.
        assertTrue(resolver.insertStatements[1].contentValues.getAsString("intent_uri").contains("view?id=2#"))
        StorageManager.saveToken("t42")
        app.onCreate()
        settle()
        // drop(12) skips both runs' list channels and programs, six inserts each; with token t42
        // the bookmarks channel, internal id 0, follows.
        assertEquals(listOf("0 Закладки", "13: B", "13: D"), published().drop(12))
    }

    @Test
    fun channelsWithNoServerUnknownTokenAndExistingChannel() {
        // Built directly, so doWork runs on the test thread under runBlocking.
        val worker = ChannelJobService(app, WorkerParameters())
        ApiServer().start().stop() // nothing answers at the proxy it set
        // A failed fetch must still end in success and publish nothing.
        assertEquals(Result.success(), runBlocking { worker.doWork() })
        assertEquals(0, published().size)
        api = ApiServer().start()
        // ApiServer answers 401 for a token it has no bookmarks for, so no bookmarks channel is
        // expected.
        StorageManager.saveToken("unknown")
        val channels = RoboCursor().apply { setResults(arrayOf(arrayOf<Any>(9L, "0"), arrayOf<Any>(7L, "1"))) } // _id, internal provider id
        // Channel queries now return these rows, so Channel.create finds _id 7 for id "1" and
        // reuses it.
        resolver.setCursor(TvContract.Channels.CONTENT_URI, channels)
        runBlocking { worker.doWork() }
        assertEquals(listOf("7: B", "7: A"), published().take(2)) // no second channel "1"
        // Only the reused channel's programs are cleared; channel 9 is left alone because no
        // bookmarks channel is published.
        assertEquals(listOf(TvContract.buildPreviewProgramsUriForChannel(7)), resolver.deleteStatements.map { it.uri })
    }

    @Test
    fun requestHeaderSetterSetsOrAddsHeaders() {
        // openConnection does not connect, so request properties can be set and read without a
        // server.
        val connection = URL("http://localhost/").openConnection() as HttpURLConnection
        // Mode 0 replaces the header and mode 1 adds a value, leaving b and c; mode 2 and a target
        // that is not a connection are expected to throw.
        RequestHeaderSetter(0, connection).invoke("A", "a")
        RequestHeaderSetter(0, connection).invoke("A", "b")
        RequestHeaderSetter(1, connection).invoke("A", "c")
        assertEquals(setOf("b", "c"), connection.requestProperties["A"]!!.toSet())
        assertThrows(NullPointerException::class.java) { RequestHeaderSetter(2, connection).invoke("A", "") }
        assertThrows(ClassCastException::class.java) { RequestHeaderSetter(0, "").invoke("A", "") }
    }
}
