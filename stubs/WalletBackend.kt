// Stand-in for the wallet backend at Config.WALLET_URL, which can't be had here: push_register.php and
// app_version.php on 127.0.0.1, doing their work from what the app sends. While one runs, the app's
// requests to the wallet's https host are sent to it (the JVM's https handler points it at this machine).
package net.solsavel.wallet

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class WalletBackend : AutoCloseable {

    data class Release(val code: Int, val name: String, val url: String, val notes: String, val force: Boolean)
    data class Registration(val token: String, val platform: String?, val app: String?, val cookie: String?)

    /** The newest release that app_version.php publishes; null until the caller sets one. */
    @Volatile var release: Release? = null
    val registrations = CopyOnWriteArrayList<Registration>()
    /** The path of every request that reached the stand-in, in order. */
    val requests = CopyOnWriteArrayList<String>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/push_register.php") { ex ->
            requests += ex.requestURI.path
            val form = form(String(ex.requestBody.readBytes()))
            val token = form["token"]
            if (ex.requestMethod != "POST" || token.isNullOrBlank()) {
                reply(ex, 400, "missing token")
            } else {
                registrations += Registration(token, form["platform"], form["app"], ex.requestHeaders.getFirst("Cookie"))
                reply(ex, 200, "ok")
            }
        }
        server.createContext("/app_version.php") { ex ->
            requests += ex.requestURI.path
            val installed = form(ex.requestURI.rawQuery ?: "")["v"]?.toIntOrNull() ?: 0
            val r = release?.takeIf { it.code > installed }
            val json = JSONObject().put("has_update", r != null)
            if (r != null) {
                json.put("latest_code", r.code).put("latest_name", r.name).put("url", r.url)
                    .put("notes", r.notes).put("force", r.force)
            }
            reply(ex, 200, json.toString())
        }
        server.start()
        if (System.getProperty(PORT) == null) {
            // A JVM takes one factory; it reads the port of the stand-in that runs now. Other https
            // hosts keep the JVM's own handler, which a URL made before the factory carries.
            val direct = URL("https://localhost/")
            val walletHost = URL(Config.WALLET_URL).host
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL) =
                        if (u.host != walletHost) URL(direct, u.toString()).openConnection()
                        else URL("http", "127.0.0.1", Integer.getInteger(PORT), u.file).openConnection()
                }
            }
        }
        System.setProperty(PORT, server.address.port.toString())
    }

    override fun close() = server.stop(0)

    private fun form(text: String): Map<String, String> = text.split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun reply(ex: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private companion object {
        const val PORT = "wallet.backend.port"
    }
}
