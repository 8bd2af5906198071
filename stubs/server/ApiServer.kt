// Stand-in for the update host and the API http://api.streaming.example/: an HTTP server on 127.0.0.1 answering
// from a JSON file. start() points the JVM's proxy at it, so the app's fixed hosts reach it.
package server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import io.github.g00fy2.versioncompare.Version
import java.io.File
import java.net.InetSocketAddress

class ApiServer(dataFile: String = "stubs/server/api.json") {

    class Data(val releases: List<JsonObject>, val entries: List<JsonObject>, val bookmarks: Map<String, List<String>>)

    private val data = Gson().fromJson(File(dataFile).readText(), Data::class.java)
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        http.createContext("/") { exchange ->
            val query = exchange.requestURI.query.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
            val years = query["year"]?.split("-")?.let { it[0].toInt()..it[1].toInt() }
            val bookmarks = data.bookmarks[query["token"]]
            val (code, body) = when (exchange.requestURI.path) {
                "/app.php" -> 200 to data.releases.maxByOrNull { Version(it["version"].asString) }
                "/list" -> 200 to mapOf("channels" to data.entries.filter { it["type"].asString == query["type"] && (years == null || it["year"].asInt in years) }
                    .sortedByDescending { it[if (query["sort"] == "top") "rating" else "updated"].asDouble })
                "/bookmarks/list" -> if (bookmarks == null) 401 to null else 200 to mapOf("channels" to data.entries.filter { it["id"].asString in bookmarks })
                else -> 404 to null
            }
            val bytes = Gson().toJson(body).toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply {
        http.start()
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", http.address.port.toString())
    }

    fun stop() = http.stop(0)
}
