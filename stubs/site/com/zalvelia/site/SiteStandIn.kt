// Stand-in for the site's server, which can't be had here: its /api/*.php calls that the app
// makes, served on 127.0.0.1 with users, sessions, push tokens, inbox queues and the newest
// version from its own settings. route() points this JVM's https URLs for the site's hosts at it,
// so the app's URLs stay as written. Used by the start and the tests.
package com.zalvelia.site

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.InputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class SiteStandIn {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val sessions = ConcurrentHashMap<String, String>()
    private val inboxes = ConcurrentHashMap<String, JSONArray>()

    /** Each user's registered push token. */
    val tokens = ConcurrentHashMap<String, String>()

    /** Whether the site has push delivery set up; a register answers it as "fcm". */
    @Volatile var pushReady = true

    /** The newest app version that the version API offers. */
    @Volatile var version = JSONObject().put("version_code", 31)

    init {
        server.createContext("/api/app_push_register.php") { reply(it) { user -> register(user, it) } }
        server.createContext("/api/app_push_unregister.php") { respond(it, unregister(it)) }
        server.createContext("/api/app_inbox.php") { reply(it) { user -> drainInbox(user) } }
        server.createContext("/api/app_version.php") { respond(it, JSONObject(version.toString()).put("ok", true)) }
        server.start()
        System.setProperty(PORT, server.address.port.toString())
    }

    /** Logs [user] in and gives the session cookie that the site's pages set. */
    fun login(user: String): String {
        val sid = UUID.randomUUID().toString()
        sessions[sid] = user
        return "$COOKIE=$sid"
    }

    /** Queues a message for [user]'s inbox, as the site does when one arrives. */
    fun queue(user: String, id: Long, title: String, body: String, url: String) {
        val inbox = inboxes.getOrPut(user) { JSONArray() }
        synchronized(inbox) {
            inbox.put(JSONObject().put("id", id).put("title", title).put("body", body).put("url", url))
        }
    }

    fun stop() {
        System.clearProperty(PORT)
        server.stop(0)
    }

    private fun register(user: String, exchange: HttpExchange): JSONObject {
        val token = form(exchange)["token"].orEmpty()
        if (token.isBlank()) return JSONObject().put("ok", false)
        tokens[user] = token
        return JSONObject().put("ok", true).put("fcm", pushReady)
    }

    /** Drops the token that the app sends, with or without a session: a logout has ended it already. */
    private fun unregister(exchange: HttpExchange): JSONObject {
        val token = form(exchange)["token"].orEmpty()
        tokens.entries.removeIf { it.value == token }
        return JSONObject().put("ok", true)
    }

    private fun drainInbox(user: String): JSONObject {
        val inbox = inboxes.getOrPut(user) { JSONArray() }
        val items = synchronized(inbox) { JSONArray(inbox.toString()).also { while (inbox.length() > 0) inbox.remove(0) } }
        return JSONObject().put("ok", true).put("items", items)
    }

    /** Answers [handle] for the session's user, or as the site does for a visitor who is not logged in. */
    private fun reply(exchange: HttpExchange, handle: (String) -> JSONObject) {
        val sid = exchange.requestHeaders["Cookie"].orEmpty()
            .flatMap { it.split(';') }
            .map { it.trim().split('=', limit = 2) }
            .firstOrNull { it.size == 2 && it[0] == COOKIE }?.get(1)
        val user = sid?.let { sessions[it] }
        respond(exchange, if (user == null) JSONObject().put("ok", false).put("logged_in", false) else handle(user))
    }

    private fun respond(exchange: HttpExchange, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun form(exchange: HttpExchange): Map<String, String> =
        exchange.requestBody.bufferedReader().use { it.readText() }.split('&')
            .map { it.split('=', limit = 2) }
            .filter { it.size == 2 }
            .associate { URLDecoder.decode(it[0], "UTF-8") to URLDecoder.decode(it[1], "UTF-8") }

    companion object {
        private const val COOKIE = "zsid"
        private const val PORT = "site.standin.port"
        private val HOSTS = setOf("zalvelia.example", "www.zalvelia.example", "app-site.example")

        /**
         * Sends this JVM's https requests for the site's hosts to the running stand-in; once per JVM.
         * A system property marks it, since Robolectric may load this class more than once.
         */
        @Synchronized
        fun route() {
            if (System.getProperty("$PORT.routed") != null) return
            System.setProperty("$PORT.routed", "1")
            // Replaces the https handler for the whole JVM, unlike the JDK default, so no request
            // made through URL ever uses TLS.
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") ToStandIn() else null }
        }
    }

    private class ToStandIn : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection {
            // Other hosts fail on connect with ConnectException, where a real https request would
            // go out to the network.
            if (url.host.lowercase() !in HOSTS) return Unreachable(url, "no network here for ${url.host}")
            val port = System.getProperty(PORT) ?: return Unreachable(url, "the site's stand-in is not running")
            return URL("http", "127.0.0.1", port.toInt(), url.file).openConnection()
        }
    }

    /** A request that fails when it connects, as one to a host out of reach does. */
    private class Unreachable(url: URL, private val why: String) : HttpURLConnection(url) {
        override fun connect(): Unit = throw ConnectException(why)
        override fun getInputStream(): InputStream = throw ConnectException(why)
        override fun getOutputStream(): OutputStream = throw ConnectException(why)
        override fun disconnect() {}
        override fun usingProxy() = false
    }
}
