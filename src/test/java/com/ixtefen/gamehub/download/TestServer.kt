/*
 * An in-process HTTP server on a free loopback port for the download tests. Every request is
 * logged in ranges before anything else, with "none" for a request without Range, so tests can
 * count requests and see the offsets asked for. Each response declares its length up front, and
 * the body is streamed with a flush after every chunk, so a client sees progress and can drop the
 * connection part-way.
 */
package com.ixtefen.gamehub.download

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * The download server for the tests, on 127.0.0.1: serves body at /game.apk, answers Range with
 * 206 when honourRange is set (claiming claimedTotal as the whole size), sends 8 KiB chunks
 * chunkDelayMs apart, and answers 404 elsewhere. Records the Range header of every request.
 */
class TestServer(
    private val body: ByteArray,
    private val honourRange: Boolean = true,
    private val chunkDelayMs: Long = 0,
    private val claimedTotal: Int = body.size
) : AutoCloseable {
    val ranges = CopyOnWriteArrayList<String>()

    /**
     * Port 0 lets the system pick a free port, which url reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            val range = exchange.requestHeaders.getFirst("Range")
            ranges.add(range ?: "none")
            if (exchange.requestURI.path != "/game.apk") {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
                return@createContext
            }
            // Only the start offset is parsed: "bytes=1000-" gives 1000, and the response always
            // runs to the end of body.
            val start = if (honourRange && range != null) {
                range.removePrefix("bytes=").substringBefore("-").toInt()
            } else 0
            // A Range that starts at 0 is answered as a plain 200 with no Content-Range.
            if (start > 0) {
                exchange.responseHeaders.add(
                    "Content-Range", "bytes $start-${body.size - 1}/$claimedTotal"
                )
            }
            // The declared length is what remains after start, for example 300,000 − 1000 =
            // 299,000 for a resume at 1000. The 404 above used -1, which means no body.
            exchange.sendResponseHeaders(if (start > 0) 206 else 200, (body.size - start).toLong())
            try {
                exchange.responseBody.use { out ->
                    var offset = start
                    while (offset < body.size) {
                        val n = minOf(8192, body.size - offset)
                        out.write(body, offset, n)
                        out.flush()
                        offset += n
                        if (chunkDelayMs > 0) Thread.sleep(chunkDelayMs)
                    }
                }
            } catch (e: java.io.IOException) {
                // The client went away (a paused download).
            }
        }
        start()
    }

    val url get() = "http://127.0.0.1:${server.address.port}/game.apk"

    override fun close() = server.stop(0)
}
