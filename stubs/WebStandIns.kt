/*
 * Starts the web-service stand-ins on one HTTPS server at 127.0.0.1:443 (-Dstandins.port to move
 * it): QWeather (QWeatherStandIn.kt), the AMap share links and route service (AmapShareStandIn.kt)
 * and the AMap web motorcycle route API (AmapMotorStandIn.kt). The real services cannot be reached
 * here; the JVM reaches these through the hosts file and trust store that stubs/certs.sh makes.
 * Requests go to a stand-in by their Host header.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import java.util.zip.GZIPOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object WebStandIns {
    fun start(port: Int = System.getProperty("standins.port", "443").toInt(),
              keystore: File = File("target/stubs/server.p12")): HttpsServer {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val ssl = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = Executors.newFixedThreadPool(4) { Thread(it, "web-stand-in").apply { isDaemon = true } }
        server.createContext("/") { ex ->
            try {
                val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
                when {
                    host.endsWith(".qweatherapi.com") -> QWeatherStandIn.handle(ex)
                    host == "surl.amap.com" || host == "m.amap.com" -> AmapShareStandIn.handle(ex)
                    host == "amap-pc-ssr.amap.com" -> AmapMotorStandIn.handle(ex)
                    else -> reply(ex, 404, "{\"message\":\"no stand-in for $host\"}")
                }
            } catch (e: Exception) {
                reply(ex, 500, "{\"message\":\"${e.message}\"}")
            }
        }
        server.start()
        return server
    }

    fun query(ex: HttpExchange): Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    /** Sends a body, gzipped when the client asked for it; a location makes it a redirect. */
    fun reply(ex: HttpExchange, code: Int, body: String, type: String = "application/json; charset=utf-8", location: String? = null) {
        var bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", type)
        location?.let { ex.responseHeaders.add("Location", it) }
        if (ex.requestHeaders.getFirst("Accept-Encoding")?.contains("gzip") == true) {
            bytes = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()
            ex.responseHeaders.add("Content-Encoding", "gzip")
        }
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

fun main() {
    val server = WebStandIns.start()
    println("网页服务 stand-ins 监听 https://127.0.0.1:${server.address.port}（和风天气、高德分享、高德网页摩托车算路）")
    println("示例分享链接：" + AmapShareStandIn.link("motor", 30.2741, 120.1551, "武林广场", 30.2592, 120.2190, "钱江新城"))
    generateSequence(::readLine).forEach { _ -> }
    server.stop(0)
}
