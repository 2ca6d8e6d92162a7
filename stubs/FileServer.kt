// Stand-in for the update server (https://updates.example/, which the hosts file points at this
// machine): an HTTPS server on 127.0.0.1:443 serving the files of the folder that the system
// property "updates" names, with the certificate that android.sh makes and the JVM trusts. The tests
// also serve their videos over plain HTTP with it.
package stubs

import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object FileServer {
    /** Serves the files of the folder that [folder] names at each request; port 0 takes a free one. */
    fun start(port: Int, tls: Boolean, folder: () -> File?): HttpServer {
        val address = InetSocketAddress("127.0.0.1", port)
        val server = if (tls) HttpsServer.create(address, 0).apply { httpsConfigurator = HttpsConfigurator(sslContext()) } else HttpServer.create(address, 0)
        server.createContext("/") { exchange ->
            val file = folder()?.let { File(it, exchange.requestURI.path) }
            if (file?.isFile == true) {
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { file.inputStream().use { from -> from.copyTo(it) } }
            } else {
                exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        server.start()
        return server
    }

    /** The update server, once for the JVM; it is already up when a second Robolectric sandbox asks. */
    fun startUpdateServer() {
        runCatching { start(443, true) { System.getProperty("updates")?.let(::File) } }
    }

    private fun sslContext(): SSLContext {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, password) }
        }
        return SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null)
        }
    }
}
