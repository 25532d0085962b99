// Stand-in for the storage array itself (a device, not rebuilt): a plain HTTPS server that answers the parts
// of the array's REST API 1.x that the plug-in calls, from a JSON data file. It is no model of the array.
// Run: ArrayStandInKt <port> <data file>; it listens on 127.0.0.1 with a self-signed certificate made at start.
package standin

import io.vertx.core.Vertx
import io.vertx.core.http.HttpMethod
import io.vertx.core.http.HttpServer
import io.vertx.core.http.HttpServerOptions
import io.vertx.core.http.HttpServerRequest
import io.vertx.core.json.JsonObject
import io.vertx.core.net.SelfSignedCertificate
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The data file holds "versions" (the API versions offered), "credentials" ("username", "password")
 * and "responses": for each path after /api/<version>, with its query string as sent, the JSON answer.
 * Each request is handed to [onRequest] as "METHOD uri -> status".
 */
class ArrayStandIn(private val data: JsonObject, private val onRequest: (String) -> Unit = {}) : AutoCloseable {
    private val vertx = Vertx.vertx()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val sessions = ConcurrentHashMap.newKeySet<String>()
    private val versions = data.getJsonArray("versions")

    /** Starts listening on 127.0.0.1 at [port] (0 for any free one) and returns the port. */
    fun start(port: Int): Int {
        val certificate = SelfSignedCertificate.create("localhost")
        val server: HttpServer = vertx.createHttpServer(HttpServerOptions().setSsl(true).setKeyCertOptions(certificate.keyCertOptions()))
            .requestHandler { request -> request.body().onSuccess { body -> answer(request, body.toString()) } }
        return server.listen(port, "127.0.0.1").toCompletionStage().toCompletableFuture().get().actualPort()
    }

    private fun answer(request: HttpServerRequest, body: String) {
        val path = Regex("/api/([^/]+)(/.*)").matchEntire(request.path())
        val post = request.method() == HttpMethod.POST
        val (status, json) = when {
            request.path() == "/api/api_version" -> 200 to JsonObject().put("version", versions)
            path == null || path.groupValues[1] !in versions -> 404 to message("no such API version or path")
            post && path.groupValues[2] == "/auth/apitoken" -> token(body)
            post && path.groupValues[2] == "/auth/session" -> session(request, body)
            request.method() != HttpMethod.GET -> 405 to message("method not allowed")
            request.getCookie("session")?.value !in sessions -> 401 to message("no valid session")
            else -> {
                val key = path.groupValues[2] + (request.query()?.let { "?$it" } ?: "")
                data.getJsonObject("responses").getValue(key)?.let { 200 to it } ?: (404 to message("nothing at $key"))
            }
        }
        onRequest("${request.method()} ${request.uri()} -> $status")
        request.response().setStatusCode(status).putHeader("Content-Type", "application/json").end(json.toString())
    }

    private fun token(body: String): Pair<Int, Any> {
        val sent = runCatching { JsonObject(body) }.getOrNull()
        val credentials = data.getJsonObject("credentials")
        if (sent == null || sent.getString("username") != credentials.getString("username") ||
                sent.getString("password") != credentials.getString("password")) {
            return 400 to message("invalid credentials")
        }
        val token = UUID.randomUUID().toString()
        tokens += token
        return 200 to JsonObject().put("api_token", token)
    }

    private fun session(request: HttpServerRequest, body: String): Pair<Int, Any> {
        val token = runCatching { JsonObject(body).getString("api_token") }.getOrNull()
        if (token !in tokens) return 401 to message("invalid api token")
        val session = UUID.randomUUID().toString()
        sessions += session
        request.response().putHeader("Set-Cookie", "session=$session; Path=/; HttpOnly")
        return 200 to JsonObject().put("username", data.getJsonObject("credentials").getString("username"))
    }

    private fun message(text: String) = JsonObject().put("msg", text)

    override fun close() {
        vertx.close().toCompletionStage().toCompletableFuture().get()
    }
}

fun main(args: Array<String>) {
    if (args.size != 2) {
        System.err.println("usage: ArrayStandInKt <port> <data file>")
        kotlin.system.exitProcess(2)
    }
    val port = ArrayStandIn(JsonObject(File(args[1]).readText()), ::println).start(args[0].toInt())
    println("Stand-in array listening on https://127.0.0.1:$port")
}
