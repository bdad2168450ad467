package com.fenmeza.latinoplaystore

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

/** Serves stubs/catalog on a free loopback port and points ApiClient's setting at it. */
object CatalogServer {
    /** While true, every request has its connection closed unanswered, as from an unreachable server. */
    @Volatile var down = false

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val file = File("stubs/catalog" + exchange.requestURI.path)
            if (down || !file.isFile) {
                exchange.close()
                return@createContext
            }
            exchange.sendResponseHeaders(200, file.length())
            exchange.responseBody.use { it.write(file.readBytes()) }
        }
        start()
    }

    fun start() {
        System.setProperty("latinoplay.catalog.url", "http://127.0.0.1:${server.address.port}/")
    }
}
