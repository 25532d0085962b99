// Stand-in for the helper library com.garterel.vertxuno, which no registry serves: it hands the work on to
// Vert.x (vertx-core and vertx-web-client).
package com.garterel.vertxuno

import com.garterel.exuno.common.ExUnoException
import com.garterel.exuno.logging.ExUnoLogger
import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.Vertx
import io.vertx.core.buffer.Buffer
import io.vertx.core.http.HttpMethod
import io.vertx.core.json.JsonObject
import io.vertx.ext.web.client.HttpResponse
import io.vertx.ext.web.client.WebClient
import io.vertx.ext.web.client.WebClientOptions
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ExecutionException

/**
 * Owns a Vertx for one piece of work; closing the session closes it.
 */
class Session : AutoCloseable {
    private val vertx: Vertx = Vertx.vertx()

    /**
     * Runs [block] on a Vert.x context and waits for the future it returns: its value is returned, its
     * failure thrown as an [ExUnoException].
     */
    fun <T> run(block: (Vertx) -> Future<T>): T {
        val promise = Promise.promise<T>()
        vertx.runOnContext {
            try {
                block(vertx).onComplete(promise)
            } catch (e: Throwable) {
                promise.fail(e)
            }
        }
        try {
            return promise.future().toCompletionStage().toCompletableFuture().get()
        } catch (e: ExecutionException) {
            val cause = e.cause ?: e
            throw cause as? ExUnoException ?: ExUnoException(cause.message, cause)
        }
    }

    override fun close() {
        vertx.close().toCompletionStage().toCompletableFuture().get()
    }
}

/**
 * Completes when every future has; each outcome is kept, failures as failures.
 */
fun <T> collectFutures(futures: List<Future<T>>): Future<List<Result<T>>> =
    Future.join(futures).transform {
        Future.succeededFuture(futures.map { if (it.succeeded()) Result.success(it.result()) else Result.failure(it.cause()) })
    }

@JvmName("collectFuturesOfList")
fun <T> List<Future<T>>.collectFutures(): Future<List<Result<T>>> = collectFutures(this)

class QueryParam(val name: String, val value: String)

class Header(val name: String, val value: String, val sensitive: Boolean = false)

enum class LogDetail { REQUEST_HEADERS, REQUEST_BODY, RESPONSE_HEADERS, RESPONSE_BODY }

object Defaults {
    val SUCCESSFUL_STATUS_CODES: Set<Int> = (200..299).toSet()
    val LOG_DETAIL: Set<LogDetail> = emptySet()
}

class RequestUri(val path: String, val queryParams: List<QueryParam> = emptyList())

enum class TlsVerificationPolicy { Verify, NoVerify }

class TlsConfig(val enabled: Boolean, val verification: TlsVerificationPolicy)

/**
 * Sends requests to one host. At most [maxRequests] run at once (the connection pool's size); the
 * others wait for a free connection.
 */
class WebServiceClient(vertx: Vertx,
                       private val address: InetSocketAddress,
                       private val timeout: Duration,
                       maxRequests: Int?,
                       tls: TlsConfig) {
    private val client: WebClient = WebClient.create(vertx, WebClientOptions()
        .setSsl(tls.enabled)
        .setTrustAll(tls.verification == TlsVerificationPolicy.NoVerify)
        .setVerifyHost(tls.verification == TlsVerificationPolicy.Verify)
        .setConnectTimeout(timeout.toMillis().toInt())
        .apply { if (maxRequests != null) maxPoolSize = maxRequests })

    /**
     * Fails with the status in its message when the answer's status is not in [successfulStatusCodes];
     * the chosen [logDetail] is logged at debug, sensitive header values masked.
     */
    fun request(method: HttpMethod,
                uri: RequestUri,
                body: JsonObject,
                headers: List<Header>,
                successfulStatusCodes: Set<Int>,
                logDetail: Set<LogDetail>): Future<HttpResponse<Buffer>> {
        val request = client.request(method, address.port, address.hostString, uri.path).timeout(timeout.toMillis())
        uri.queryParams.forEach { request.addQueryParam(it.name, it.value) }
        headers.forEach { request.putHeader(it.name, it.value) }
        val label = "$method ${uri.path}"
        if (LogDetail.REQUEST_HEADERS in logDetail) {
            ExUnoLogger.debug("$label request headers: ", headers.joinToString { "${it.name}: ${if (it.sensitive) "****" else it.value}" })
        }
        if (LogDetail.REQUEST_BODY in logDetail) ExUnoLogger.debug("$label request body: ", body.encode())
        val sent = if (method == HttpMethod.GET || method == HttpMethod.DELETE) request.send() else request.sendJsonObject(body)
        return sent.map { response ->
            if (LogDetail.RESPONSE_HEADERS in logDetail) {
                ExUnoLogger.debug("$label response headers: ", response.headers().joinToString { "${it.key}: ${it.value}" })
            }
            if (LogDetail.RESPONSE_BODY in logDetail) ExUnoLogger.debug("$label response body: ", response.bodyAsString())
            if (response.statusCode() !in successfulStatusCodes) {
                throw ExUnoException("$label answered HTTP status ${response.statusCode()}.")
            }
            response
        }
    }
}
