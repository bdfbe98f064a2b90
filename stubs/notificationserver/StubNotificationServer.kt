// Stand-in for the notification server (see README), on 127.0.0.1 with the JDK's HTTP server. It
// answers 401 to a wrong bearer token; otherwise it keeps the request open and streams, as SSE
// `data:` lines, each JSON event handed to send(). It records every request's query and headers.
package notificationserver

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue

class StubNotificationServer(private val token: String) : AutoCloseable {
  class Request(val query: String?, val headers: Headers)

  val requests = LinkedBlockingQueue<Request>()
  private val streams = CopyOnWriteArrayList<LinkedBlockingQueue<String>>()
  private val threads = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

  val endpoint get() = "http://127.0.0.1:${server.address.port}/events"

  init {
    server.createContext("/") { exchange ->
      exchange.use {
        val authorized = exchange.requestHeaders.getFirst("Authorization") == "Bearer $token"
        val stream = LinkedBlockingQueue<String>()
        // Opened before the request is recorded, so that what is sent after it reaches this stream.
        if (authorized) streams.add(stream)
        requests.add(Request(exchange.requestURI.rawQuery, exchange.requestHeaders))
        if (!authorized) return@use exchange.sendResponseHeaders(401, -1)
        exchange.responseHeaders.add("Content-Type", "text/event-stream")
        exchange.sendResponseHeaders(200, 0)
        try {
          while (true) {
            exchange.responseBody.write("data: ${stream.take()}\n\n".toByteArray())
            exchange.responseBody.flush()
          }
        } finally {
          streams.remove(stream)
        }
      }
    }
    server.executor = threads
    server.start()
  }

  /** Hands one JSON event to every open stream. */
  fun send(event: String) = streams.forEach { it.add(event) }

  override fun close() {
    server.stop(0)
    threads.shutdownNow()
  }
}
