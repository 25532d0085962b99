/*
 * Drives PureStorageFlashArrayDataCollector through the calls the framework makes: describing its
 * form, results and types, validating a filled form, testing the connection and collecting. Each
 * networked test goes through withArray, which builds an ArrayStandIn from the JSON in /array.json
 * (or an edited copy) and gives the test the port it started on and the request strings it
 * reported. The form helper puts declared defaults first, then fixed host and credential values,
 * then the test's own settings, so a later entry overrides an earlier one. The named and pairs
 * helpers turn a collection result into lookups by type and name and into readable "type:name >
 * type:name" strings.
 */
package com.garterel.purestorage.flasharray

import com.garterel.exuno.common.ExUnoException
import com.garterel.exuno.request.ConnectionInfo
import com.garterel.exuno.result.ExUnoRelationship
import com.garterel.exuno.result.ICollectionResult
import com.garterel.exuno.result.IResource
import io.vertx.core.Vertx
import io.vertx.core.http.HttpServerOptions
import io.vertx.core.json.JsonObject
import io.vertx.core.net.SelfSignedCertificate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import standin.ArrayStandIn
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The four jobs as the framework calls them, against the stand-in array, and the paths they rest on.
 */
class PureStorageFlashArrayDataCollectorTest {
    /**
     * JUnit 5 creates a new test class instance for each test method by default, so every test
     * gets a fresh collector and a fresh copy of the data.
     */
    private val collector = PureStorageFlashArrayDataCollector()
    /**
     * The !! makes a missing /array.json fail at construction. Tests that remove responses call
     * copy() first, so they never change this shared object.
     */
    private val data = JsonObject(javaClass.getResource("/array.json")!!.readText())

    /** The form as the framework hands it on: declared defaults filled, then the given settings. */
    private fun form(vararg settings: Pair<String, String>) = ConnectionInfo(
        collector.describeConnectionInfo().parameters.filter { it.default != null }.associate { it.key to it.default.toString() } +
                mapOf("host" to "localhost", "username" to "u", "password" to "p", "ssl_config" to "No Verify") + settings)

    /**
     * A test may pass an edited copy of the data. The body's value is returned through use, which
     * closes the ArrayStandIn even when the body throws.
     */
    private fun <T> withArray(data: JsonObject = this.data, body: (port: Int, requests: List<String>) -> T): T {
        // A thread-safe list, so the callback can add to it from any thread while the test reads
        // it. The tests expect entries such as "GET /api/1.11/array -> 200".
        val requests = CopyOnWriteArrayList<String>()
        // start(0) returns the port that the tests then put into the form's "port" setting.
        return ArrayStandIn(data) { requests += it }.use { body(it.start(0), requests) }
    }

    /**
     * single() throws on zero or on several matches, so a duplicated resource fails the test just
     * as a missing one does.
     */
    private fun ICollectionResult.named(type: String, name: String): IResource = resources.single { it.type == type && it.name == name }

    /**
     * Writes each relationship as resource one, then resource two. Every id must match exactly one
     * resource. The result is a set, so order does not matter and repeated relationships count
     * once.
     */
    private fun ICollectionResult.pairs() = relationships.map { r ->
        listOf(r.resourceOneId, r.resourceTwoId).map { id -> resources.single { it.uniqueId == id }.let { "${it.type}:${it.name}" } }.joinToString(" > ")
    }.toSet()

    @Test
    fun `describe gives the identity, the form with its defaults, both checks, six types and twelve pairs`() {
        assertEquals("purestorage_flasharray", collector.getCollectorType())
        val parameters = collector.describeConnectionInfo().parameters
        assertEquals(listOf("host", "username", "password"), parameters.filter { it.required }.map { it.key })
        // Defaults are compared with their types: 443 and 4 as Int, the versions as String, so a
        // default declared as "443" would fail here.
        assertEquals(mapOf("port" to 443, "ssl_config" to "Verify", "max_simultaneous_requests" to 4, "connection_timeout" to 30,
                           "api_version" to "1.13", "minimum_api_version" to "1.10"),
                     parameters.filterNot { it.required }.associate { it.key to it.default })
        assertEquals(listOf("session", "array"), collector.describeTestConnectionResult().testResultDefinitions.map { it.key })
        val collection = collector.describeCollectionResult()
        assertEquals(listOf("array", "volume", "volume_group", "host", "host_group", "protection_group"), collection.resourceDefinitions.map { it.type })
        // Counts distinct parent and child type pairs, so a relationship definition declared twice
        // still counts as one.
        assertEquals(12, collection.relationshipDefinitions.map { it.parentType to it.childType }.toSet().size)
    }

    @Test
    fun `validate passes a good form and names each bad parameter`() {
        // Covers one fully qualified name, one short name, one IPv4 address and one IPv6 address.
        // The host is the assertion message, so a failure names it.
        listOf("array.example.com", "fa01", "127.0.0.1", "::1").forEach { assertTrue(collector.validateConnectionInfo(form("host" to it)).passed, it) }
        // Five bad values, one per parameter: a blank required host, a port above 65535, an
        // ssl_config value not offered, a timeout of 5 and a count that is not a number.
        val result = collector.validateConnectionInfo(form("host" to "", "port" to "70000", "ssl_config" to "Maybe",
                                                           "connection_timeout" to "5", "max_simultaneous_requests" to "many"))
        assertFalse(result.passed)
        assertEquals(setOf("host", "port", "ssl_config", "connection_timeout", "max_simultaneous_requests"),
                     result.results.filterNot { it.passed }.map { it.key }.toSet())
        // A message is the label, then the key in brackets, then the problem, ending with a full
        // stop.
        assertEquals("Host (host) is required.", result.results.first { it.key == "host" }.message)
        assertFalse(collector.validateConnectionInfo(form("host" to "bad_host!")).passed)
    }

    @Test
    fun `test connection passes both checks against the array`() = withArray { port, _ ->
        val result = collector.testConnection(form("port" to "$port"))
        assertTrue(result.passed)
        // The results come in declaration order, with session before array.
        assertEquals(listOf("session" to true, "array" to true), result.results.map { it.key to it.passed })
    }

    @Test
    fun `collect returns every resource type with metrics, roll-ups, events and relationships`() = withArray { port, _ ->
        val result = collector.collect(form("port" to "$port"))
        assertEquals(setOf("array", "volume", "volume_group", "host", "host_group", "protection_group"), result.resources.map { it.type }.toSet())

        val volume = result.named("volume", "v1")
        // The volume's only key is its serial, not its name, because collect re-keys volumes by
        // serial number.
        assertEquals(listOf("serial" to "ABC1"), volume.keys.map { it.type to it.value })
        assertEquals("naa.624a9370abc1", volume.getMetricStringValue("naa_id"))
        assertEquals(2, volume.getMetricNumberValue("snapshot_count"))
        assertEquals(25.0, volume.getMetricNumberValue("total_used_space_ratio"))
        assertEquals("iqn.a,iqn.b", result.named("host", "h1").getMetricStringValue("iqns"))
        assertEquals(40.0, result.named("host", "h1").getMetricNumberValue("thin_provisioning"))

        val array = result.named("array", "fa1")
        assertEquals(50.0, array.getMetricNumberValue("parity"))
        assertEquals(40L, array.getMetricNumberValue("total_iops"))
        assertEquals(mapOf("volume_count" to 2L, "volume_snapshot_count" to 2L, "protection_group_snapshot_count" to 1L, "total_provisioned_space" to 3L),
                     listOf("volume_count", "volume_snapshot_count", "protection_group_snapshot_count", "total_provisioned_space")
                         .associateWith { array.getMetricNumberValue(it) })
        // Events keep the order of the messages. The text joins the non-blank parts with ": ", so
        // "ct0: failure" has only two of the three parts.
        assertEquals(listOf("warning" to "ct0: failure", "critical" to "array: full"), array.events.map { it.severity to it.message })

        // The array is parent of every resource. The volume in group g is named "g/v2".
        val children = listOf("volume:v1", "volume:g/v2", "host:h1", "host_group:hg1", "protection_group:pg1", "volume_group:g")
        // Beyond the array's six pairs, there are five more: host group to host, host to volume,
        // host group to volume, protection group to volume, and volume group to volume.
        assertEquals(children.map { "array:fa1 > $it" }.toSet() +
                             setOf("host_group:hg1 > host:h1", "host:h1 > volume:v1", "host_group:hg1 > volume:v1",
                                   "protection_group:pg1 > volume:v1", "volume_group:g > volume:g/v2"),
                     result.pairs())
        // Copy-constructing each relationship must give an equal one.
        assertEquals(result.relationships.toSet(), result.relationships.map(::ExUnoRelationship).toSet())
    }

    @Test
    fun `the requested API version is used when offered, else the highest, and none below the minimum`() = withArray { port, requests ->
        collector.testConnection(form("port" to "$port", "api_version" to "1.11"))
        collector.testConnection(form("port" to "$port", "api_version" to "1.12"))
        assertEquals(listOf("GET /api/1.11/array -> 200", "GET /api/1.14/array -> 200"), requests.filter { it.contains("/array") })
        // When the minimum is above every offered version, collect throws instead of returning a
        // partial result.
        val failure = assertThrows<ExUnoException> { collector.collect(form("port" to "$port", "minimum_api_version" to "2.0")) }
        assertEquals("Unable to get API version. No available API versions were discovered that meet the minimum requirement: [2.0]. " +
                             "Highest available API version is [1.14].", failure.message)
    }

    @Test
    fun `login fails on bad credentials, an unverified certificate or no session cookie, and the array check on its own`() {
        withArray { port, _ ->
            val badPassword = collector.testConnection(form("port" to "$port", "password" to "wrong")).results.single()
            assertEquals("Unable to retrieve authentication token from the Pure Storage API. Invalid credentials.", badPassword.message)
            val verified = collector.testConnection(form("port" to "$port", "ssl_config" to "Verify")).results.single()
            assertTrue(verified.message!!.contains("SSL"), verified.message)
        }
        // With no /array response the session check still passes and only the array check fails.
        withArray(data.copy().apply { getJsonObject("responses").remove("/array") }) { port, _ ->
            assertEquals(listOf(true, false), collector.testConnection(form("port" to "$port")).results.map { it.passed })
        }
        val vertx = Vertx.vertx()
        try {
            val options = HttpServerOptions().setSsl(true).setKeyCertOptions(SelfSignedCertificate.create().keyCertOptions())
            // A self-signed HTTPS server answers the version query with 1.13 and every other path
            // with a token, and never sets a cookie. The login therefore gets past the token and
            // fails at the session step.
            val noCookie = vertx.createHttpServer(options).requestHandler { request ->
                request.response().end(if (request.path().endsWith("api_version")) """{"version":["1.13"]}""" else """{"api_token":"t"}""")
            }.listen(0, "127.0.0.1").toCompletionStage().toCompletableFuture().get()
            val session = collector.testConnection(form("port" to "${noCookie.actualPort()}")).results.single()
            assertEquals("Unable to retrieve a session cookie from the Pure Storage API. Unable to retrieve a session cookie from the Pure Storage API.", session.message)
        } finally {
            // In finally, so the Vertx instance is closed even when an assertion fails.
            vertx.close()
        }
    }

    @Test
    fun `a failed required query drops its collector, a failed optional one only its metrics`() {
        // /vgroup feeds the volume group resources, and /volume?space=true feeds only the volume
        // space metrics.
        val partial = data.copy().apply { getJsonObject("responses").apply { remove("/vgroup"); remove("/volume?space=true") } }
        withArray(partial) { port, _ ->
            val result = collector.collect(form("port" to "$port"))
            assertEquals(setOf("array", "volume", "host", "host_group", "protection_group"), result.resources.map { it.type }.toSet())
            val volume = result.named("volume", "v1")
            // Performance metrics from the volume's other queries are still present, while the
            // space metric is absent.
            assertEquals(5L, volume.getMetricNumberValue("read_iops"))
            assertEquals(null, volume.getMetricNumberValue("total_used_space"))
        }
    }
}
