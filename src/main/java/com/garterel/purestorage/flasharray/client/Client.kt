/*
 * Wraps an HTTP client for a storage array's REST API and manages one authenticated session.
 * startSession runs a fixed sequence: it fetches the list of API versions, picks one, posts the
 * credentials for a token, and posts that token to the session endpoint to get a cookie. Only then
 * does it run the caller's body with this client. Every request goes through makeRequest, which
 * builds the versioned path and adds the cookie header. The version has to be set before the token
 * call, because versionedEndpoint reads the mutable apiVersion and cookie fields.
 */
package com.garterel.purestorage.flasharray.client

import com.garterel.exuno.common.ExUnoException
import com.garterel.exuno.logging.ExUnoLogger
import com.garterel.exuno.request.ConnectionInfo
import com.garterel.purestorage.flasharray.Endpoint
import com.garterel.purestorage.flasharray.PureStorageFlashArrayConstants
import com.garterel.purestorage.flasharray.common.Version
import com.garterel.vertxuno.Defaults
import com.garterel.vertxuno.Header
import com.garterel.vertxuno.LogDetail
import com.garterel.vertxuno.QueryParam
import com.garterel.vertxuno.RequestUri
import com.garterel.vertxuno.TlsConfig
import com.garterel.vertxuno.TlsVerificationPolicy
import com.garterel.vertxuno.WebServiceClient
import io.vertx.core.Future
import io.vertx.core.Vertx
import io.vertx.core.buffer.Buffer
import io.vertx.core.http.HttpMethod
import io.vertx.core.json.JsonObject
import io.vertx.ext.web.client.HttpResponse
import io.vertx.kotlin.core.json.json
import io.vertx.kotlin.core.json.obj
import java.net.InetSocketAddress
import java.time.Duration

class Client(connectionInfo: ConnectionInfo, context: Vertx) {

    private val hostname: String = connectionInfo.get("host")
    private val port: Int = connectionInfo.get("port").toInt()
    private val username: String = connectionInfo.get("username")
    private val password: String = connectionInfo.get("password")
    /**
     * A configured value of 0 or less becomes null, as does the default 0 used when the setting is
     * absent.
     */
    private val maxRequests: Int? = connectionInfo.getInteger("max_simultaneous_requests", 0).takeIf { it > 0 }

    private var cookie: String? = null
    /**
     * When Version.fromString cannot parse the setting, the constant default is used instead.
     */
    private val minimumApiVersion: Version = Version.fromString(connectionInfo.get("minimum_api_version")) ?: PureStorageFlashArrayConstants.DEFAULT_MINIMUM_API_VERSION
    private val requestedApiVersion: Version = Version.fromString(connectionInfo.get("api_version")) ?: PureStorageFlashArrayConstants.DEFAULT_API_VERSION
    private var apiVersion: Version? = null
    /**
     * Certificates are verified only when the setting is exactly "Verify"; any other value selects
     * NoVerify.
     */
    private val verifyCertificates: TlsVerificationPolicy = if (connectionInfo.get("ssl_config") == "Verify") TlsVerificationPolicy.Verify else TlsVerificationPolicy.NoVerify
    /**
     * Given in seconds and turned into a Duration when the WebServiceClient is built below.
     */
    private val timeout: Long = connectionInfo.getInteger("connection_timeout").toLong()
    private var headers: List<Header> = listOf(Header("Content-Type", "application/json"))
    /**
     * Built once at construction and reused for every token request.
     */
    private val authJson: JsonObject = json { obj("username" to username, "password" to password) }
    /**
     * createUnresolved leaves the hostname unresolved at construction time.
     */
    private val client: WebServiceClient = WebServiceClient(context, InetSocketAddress.createUnresolved(hostname, port), Duration.ofSeconds(timeout), maxRequests, TlsConfig(true, verifyCertificates))

    //region builder
    private fun withApiVersion(version: Version): Client {
        apiVersion = version
        return this
    }

    private fun withCookie(cookie: String): Client {
        this.cookie = cookie
        return this
    }

    /**
     * With apiVersion unset, endpoint "/x" maps to "/api/x". Once it is set, the version's string
     * form is added, as in "/api/<version>/x". The version lookup in startSession therefore always
     * uses the unversioned path.
     */
    private fun versionedEndpoint(endpoint: String) = "/api${apiVersion?.let { "/$it" } ?: ""}${endpoint}"
    //endregion builder

    //region get/post/etc
    @Throws(ExUnoException::class)
    fun makeGetRequest(endpoint: Endpoint, queryParams: List<QueryParam> = emptyList()) =
        makeRequest(HttpMethod.GET, endpoint, queryParams, logDetail = setOf(LogDetail.REQUEST_HEADERS, LogDetail.REQUEST_BODY, LogDetail.RESPONSE_BODY))

    /**
     * Uses the default success codes and log detail, so only these callers' query parameters vary.
     */
    @Throws(ExUnoException::class)
    fun makeDeleteRequest(endpoint: Endpoint, queryParams: List<QueryParam> = emptyList()) =
        makeRequest(HttpMethod.DELETE, endpoint, queryParams)

    /**
     * Lets callers widen the accepted status codes, so a non-2xx reply can still be read as a
     * response.
     */
    @Throws(ExUnoException::class)
    fun makePostRequest(endpoint: Endpoint, jsonBody: JsonObject, successfulStatusCodes: Set<Int> = Defaults.SUCCESSFUL_STATUS_CODES, queryParams: List<QueryParam> = emptyList(), logDetail: Set<LogDetail> = Defaults.LOG_DETAIL) =
        makeRequest(HttpMethod.POST, endpoint, queryParams, jsonBody, successfulStatusCodes, logDetail)

    @Throws(ExUnoException::class)
    fun makePutRequest(endpoint: Endpoint, jsonBody: JsonObject, queryParams: List<QueryParam> = emptyList()) =
        makeRequest(HttpMethod.PUT, endpoint, queryParams, jsonBody)
    //endregion

    fun makeRequest(method: HttpMethod, endpoint: Endpoint, queryParams: List<QueryParam> = emptyList(), jsonBody: JsonObject = JsonObject(), successfulStatusCodes: Set<Int> = Defaults.SUCCESSFUL_STATUS_CODES, logDetail: Set<LogDetail> = Defaults.LOG_DETAIL) =
        client.request(method, RequestUri(versionedEndpoint(endpoint.uri), queryParams), jsonBody, getHeaders(cookie), successfulStatusCodes, logDetail)

    /**
     * Returns a future containing the API version that this client will use with Pure. It will be the specified
     * version if it is available or the highest available API version that meets the minimum version if not.
     */
    private fun getApiVersion(): Future<Version> =
        makeGetRequest(Endpoint.VERSIONS)
            .map { response -> determineApiVersion(getSupportedVersions(response), requestedApiVersion) }
            .otherwise { ex -> throw ExUnoException("Unable to get API version. ${ex.message}", ex) }

    /**
     * Status 400 is listed as successful so its error body reaches the map step instead of failing
     * the future early.
     */
    private fun getToken(): Future<String> =
        makePostRequest(Endpoint.TOKEN, authJson, setOf(200, 400), logDetail = setOf(LogDetail.REQUEST_HEADERS, LogDetail.RESPONSE_HEADERS))
            .map { response ->
                when(response.statusCode())
                {
                    200 -> response.bodyAsJsonObject().getString("api_token") ?: throw ExUnoException("API token JSON key was missing from response.")
                    400 -> {
                        val msg = response.bodyAsJsonObject().getString("msg")
                        // Turns the server's message into a sentence by capitalizing its first
                        // letter and adding a period.
                        throw ExUnoException("${msg?.capitalize()}.")
                    }
                    else -> throw ExUnoException("HTTP Status code: ${response.statusCode()}")
                }
            }
            .otherwise { ex -> throw ExUnoException("Unable to retrieve authentication token from the Pure Storage API. ${ex.message}", ex) }


    /**
     * Chains version lookup, token, session cookie and body. A failure at any step skips the
     * remaining steps and fails the returned future.
     */
    fun <T> startSession(body: (Client) -> Future<T>): Future<T> =
        this.getApiVersion().compose { version ->
            this.withApiVersion(version).getToken().compose { token ->
                val tokenBody = json { obj("api_token" to token) }
                // From a Set-Cookie value such as "session=abc; Path=/", splitting on ";" picks
                // out "session=abc", which is then sent back as the Cookie header.
                this.makePostRequest(Endpoint.SESSION, tokenBody, logDetail = setOf(LogDetail.REQUEST_HEADERS, LogDetail.RESPONSE_BODY)).map { response ->
                    response.getHeader("Set-Cookie")?.split(";")?.find { it.contains("session=") }
                        ?: throw ExUnoException("Unable to retrieve a session cookie from the Pure Storage API.")
                }.otherwise { ex ->
                    throw ExUnoException("Unable to retrieve a session cookie from the Pure Storage API. ${ex.message}")
                }.compose { cookie ->
                    this.withCookie(cookie)
                    // The cookie is stored before body runs, so every request the body makes
                    // carries it.
                    body(this)
                }
            }
        }.otherwise { ex ->
            ExUnoLogger.error(ex.message)
            // The message is logged at error level, and the full exception with its stack trace
            // only at debug level.
            ExUnoLogger.debug(ex.message, ex)
            // The exception is rethrown so the caller still gets a failed future after logging.
            throw ex
        }

    fun deleteSession(){

    }

    /**
     * Returns a new list with the cookie header appended, leaving the base headers field
     * unchanged.
     */
    private fun getHeaders(cookie: String?) =
        cookie
            ?.let { headers + Header("Cookie", it, true) }
            ?: headers

    /**
     * Returns specified version if supported by host. If the specified version is not supported by the host it will
     * return the latest version available.
     *
     * This is to ensure only supported versions of the API are being used. It is also allowable to use an older version
     * of the API than the latest version available.
     */
    private fun determineApiVersion(supportedVersions: List<Version>, requestedVersion: Version): Version =
        supportedVersions.find { it == requestedVersion } ?: supportedVersions.maxOrNull()?.also { latest ->
            ExUnoLogger.info("Requested API version [$requestedVersion] is not available on this host. Defaulting to the latest version available: [$latest]")
        } ?: throw ExUnoException("Unable to determine available API versions.")

    /**
     * Throws rather than returning an empty list, so determineApiVersion receives at least one
     * version when called from getApiVersion.
     */
    private fun getSupportedVersions(response: HttpResponse<Buffer>): List<Version> {
        val versionsJson = response.bodyAsJsonObject().getJsonArray("version") ?: throw ExUnoException("Unable to retrieve list of available API versions.")
        // Entries that cannot be parsed are dropped, and the rest are filtered against
        // minimumApiVersion using Version's ordering.
        return versionsJson.mapNotNull { Version.fromString(it.toString()) }.filter { it >= minimumApiVersion }
            .also { supportedVersions ->
                if (supportedVersions.isEmpty()) {
                    // The list is parsed again without the filter, only to report the highest
                    // version the host offers.
                    val maxAvailableVersion = versionsJson.mapNotNull { Version.fromString(it.toString()) }.maxOrNull()
                    // The second sentence is added only when at least one listed version could be
                    // parsed.
                    throw ExUnoException("No available API versions were discovered that meet the minimum requirement: [$minimumApiVersion].".let {
                        if (maxAvailableVersion != null) it + " Highest available API version is [$maxAvailableVersion]." else it
                    })
                }
            }
    }
}
