// Stands in for the release catalog server https://updates.example/releases/latest.json that
// ReleaseUpdateRepository fetches (the real server can't be had). It serves a catalog file over
// HTTPS on port 443 of a loopback address, with a certificate for updates.example made at start
// by the JDK's keytool, and writes what a JVM run needs to reach it: a hosts file naming the
// address (-Djdk.net.hosts.file) and a trust store with the certificate (-Djavax.net.ssl.trustStore,
// password "changeit"). The code's URL stays as it is.
package kz.lormerel.sloi.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ReleaseCatalogServer(private val catalog: File, private val address: String, dir: File) : AutoCloseable {
    val hostsFile = File(dir, "hosts")
    val trustStore = File(dir, "truststore.p12")
    private val keyStore = File(dir, "server.p12")
    private lateinit var server: HttpsServer

    fun start(): ReleaseCatalogServer {
        hostsFile.absoluteFile.parentFile.mkdirs()
        val password = UUID.randomUUID().toString()
        keyStore.delete()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", HOST, "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=$HOST", "-ext", "SAN=dns:$HOST", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", keyStore.path, "-storepass", password, "-keypass", password,
        ).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "keytool failed: $output" }

        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password.toCharArray()) } }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry(HOST, keys.getCertificate(HOST))
            trustStore.outputStream().use { store(it, "changeit".toCharArray()) }
        }
        hostsFile.writeText("$address $HOST\n")

        // The JDK's own TLS in a context of its own: the JVM's default one stays the client's, and
        // a provider put first by the host (Robolectric installs Conscrypt) is not used for serving.
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password.toCharArray()) }.keyManagers
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(address, 443), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { exchange ->
            exchange.use {
                val body = if (it.requestMethod == "GET" && it.requestURI.path == PATH) catalog.readBytes() else null
                it.responseHeaders.add("Content-Type", "application/json")
                it.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
                body?.let(it.responseBody::write)
            }
        }
        server.start()
        return this
    }

    override fun close() = server.stop(0)

    companion object {
        const val HOST = "updates.example"
        const val PATH = "/releases/latest.json"
    }
}

/** `<catalog.json> [loopback address, default 127.0.0.1] [output dir, default target/catalog-stub]` */
fun main(args: Array<String>) {
    require(args.isNotEmpty()) { "usage: <catalog.json> [address] [dir]" }
    val server = ReleaseCatalogServer(
        File(args[0]), args.getOrElse(1) { "127.0.0.1" }, File(args.getOrElse(2) { "target/catalog-stub" }),
    ).start()
    println("Serving ${File(args[0]).absolutePath} as https://${ReleaseCatalogServer.HOST}${ReleaseCatalogServer.PATH}")
    println("Run with: -Djdk.net.hosts.file=${server.hostsFile.path} -Djavax.net.ssl.trustStore=${server.trustStore.path} -Djavax.net.ssl.trustStorePassword=changeit")
}
