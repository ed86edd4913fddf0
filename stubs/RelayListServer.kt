// Stands in for the VPN Gate relay-list server: serves a given CSV over HTTP at /api/iphone/.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class RelayListServer(private val csv: String, port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext(PATH) { exchange ->
            val body = csv.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    /** The list's URL, to be given to the app as the "vpngate.url" system property. */
    val url: String get() = "http://127.0.0.1:${server.address.port}$PATH"

    fun start(): RelayListServer = apply { server.start() }

    fun stop() = server.stop(0)

    companion object {
        const val PATH = "/api/iphone/"

        /** Usage: RelayListServer <csv file> <port> */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = RelayListServer(File(args[0]).readText(), args[1].toInt()).start()
            println("Serving ${args[0]} at ${server.url}")
        }
    }
}
