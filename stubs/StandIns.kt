/*
 * Stand-in host for the maker's three servers, which can't be had here: one HTTPS MockWebServer
 * on this machine's port 443 (the port the app's URLs imply) that hands each request to the
 * stand-in for the name in its Host header. stubs/hosts points those names at this machine, and
 * stubs/truststore.p12 trusts the certificate in stubs/server.p12, issued for all three names.
 */
package stubs

import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

object StandIns {
    private var server: MockWebServer? = null

    /** "host path" of each request served, in order, so a run can see what was asked. */
    val requests = CopyOnWriteArrayList<String>()

    /** Starts the server once per JVM; later calls leave it running. */
    @Synchronized
    fun start() {
        if (server != null) return
        val password = "standins".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("stubs.dir", "stubs"), "server.p12").inputStream().use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        val tls = SSLContext.getInstance("TLS")
        tls.init(keys.keyManagers, null, null)
        val mock = MockWebServer()
        mock.useHttps(tls.socketFactory, false)
        // HTTP/1.1 only, so that every request names its server in the Host header.
        mock.protocols = listOf(Protocol.HTTP_1_1)
        mock.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val host = request.getHeader("Host")?.substringBefore(':')
                requests += "$host ${request.requestUrl?.encodedPath}"
                return when (host) {
                    AppServer.HOST -> AppServer.handle(request)
                    Agent.HOST -> Agent.handle(request)
                    Asr.HOST -> Asr.handle(request)
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        try {
            mock.start(InetAddress.getLoopbackAddress(), 443)
        } catch (e: BindException) {
            throw IllegalStateException("port 443 is taken or needs root: the stand-ins can't start", e)
        }
        server = mock
    }
}
