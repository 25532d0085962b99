/*
 * Checks the shared helpers in common: Version parsing and ordering, Jason path lookups, and the
 * two passes that add metrics to resources already in a collection result. One pass rolls metrics
 * up from children and the other evaluates expressions over a resource's own metrics. Both are
 * driven only by definition metadata, so each test builds definitions and resources by hand and
 * reads back the non-key metrics.
 */
package com.garterel.purestorage.flasharray.common

import com.garterel.exuno.definition.MetricDefinition
import com.garterel.exuno.definition.ResourceDefinition
import com.garterel.exuno.result.ExUnoCollectionResult
import com.garterel.exuno.result.ExUnoResource
import com.garterel.purestorage.flasharray.definitions.AVERAGE
import com.garterel.purestorage.flasharray.definitions.COUNT
import com.garterel.purestorage.flasharray.definitions.COUNT_WITH_VALUE
import com.garterel.purestorage.flasharray.definitions.EXPRESSION
import com.garterel.purestorage.flasharray.definitions.ROLL_UP_METRIC
import com.garterel.purestorage.flasharray.definitions.ROLL_UP_METRIC_VALUE
import com.garterel.purestorage.flasharray.definitions.ROLL_UP_OPERATION
import com.garterel.purestorage.flasharray.definitions.ROLL_UP_RESOURCE
import com.garterel.purestorage.flasharray.definitions.SUM
import com.garterel.purestorage.flasharray.definitions.SUM_IF_ALL_PRESENT
import io.vertx.core.json.JsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CommonRulesTest {

    /**
     * Keys each resource by an "id" metric whose value is its name, then adds the given metrics
     * through the same definition.
     */
    private fun resource(definition: ResourceDefinition, name: String, vararg metrics: Pair<String, Any>) =
        definition.toResource(name, definition.toMetric("id", name)).withMetrics(metrics.map { (type, value) -> definition.toMetric(type, value) })

    @Test
    fun `versions parse from their first two numbers and order by major then minor`() {
        // Only major and minor are kept, so the patch in "1.13.2" is ignored. A part that is not a
        // number gives null.
        assertEquals(Version(1, 13), Version.fromString("1.13.2"))
        assertNull(Version.fromString("x.1"))
        assertNull(Version.fromString("1.x"))
        // Minor versions compare as numbers, so 1.9 comes before 1.10, which would not happen with
        // string order.
        assertEquals(listOf(Version(1, 9), Version(1, 10), Version(2, 0)), listOf(Version(2, 0), Version(1, 10), Version(1, 9)).sorted())
    }

    @Test
    fun `Jason digs nested keys and array matches, and tells a missing key from a null`() {
        val json = JsonObject("""{"a": {"b": 1}, "arr": [{"v": 0}, "s", {"k": "x", "v": 1}, {"k": "y", "v": 2}], "n": null}""")
        assertEquals(1, Jason.dig(json, "a|b"))
        // "k=Y" matches the element whose k is "y", so case is ignored. The string "s" and the
        // object without k are skipped.
        assertEquals(2, Jason.digForType<JsonObject>(json, "arr|k=Y").getInteger("v"))
        assertThrows<Jason.MissingKeyException> { Jason.dig(json, "a|c") }
        assertThrows<Jason.NullValueException> { Jason.dig(json, "n") }
        // An array with no match counts as a null value, not as a missing key.
        assertThrows<Jason.NullValueException> { Jason.dig(json, "arr|k=z") }
        assertThrows<Jason.UnexpectedTypeException> { Jason.digForType<String>(json, "a") }
    }

    @Test
    fun `aggregate operations roll child metrics up, and a metric with missing settings is left out`() {
        // Every roll-up here names "child" as the resource type it reads from.
        fun rollUp(type: String, vararg settings: Pair<String, String>) =
            MetricDefinition(type, type).withMetadata(mapOf(ROLL_UP_RESOURCE to "child", *settings))
        val parent = ResourceDefinition("parent", "Parent").withMetricDefinitions(
            MetricDefinition("id", "ID").asKey().asString(),
            rollUp("sum", ROLL_UP_OPERATION to SUM, ROLL_UP_METRIC to "size"),
            rollUp("sum_all", ROLL_UP_OPERATION to SUM_IF_ALL_PRESENT, ROLL_UP_METRIC to "size"),
            rollUp("average", ROLL_UP_OPERATION to AVERAGE, ROLL_UP_METRIC to "size"),
            rollUp("whole_average", ROLL_UP_OPERATION to AVERAGE, ROLL_UP_METRIC to "size").asInteger(),
            rollUp("count", ROLL_UP_OPERATION to COUNT).asInteger(),
            rollUp("healthy", ROLL_UP_OPERATION to COUNT_WITH_VALUE, ROLL_UP_METRIC to "status", ROLL_UP_METRIC_VALUE to "ok"),
            rollUp("no_metric", ROLL_UP_OPERATION to SUM),
            rollUp("no_value", ROLL_UP_OPERATION to COUNT_WITH_VALUE, ROLL_UP_METRIC to "status"),
            rollUp("unknown", ROLL_UP_OPERATION to "median", ROLL_UP_METRIC to "size"),
            rollUp("text", ROLL_UP_OPERATION to SUM, ROLL_UP_METRIC to "size").asString(),
            MetricDefinition("no_source", "no_source").withMetadata(mapOf(ROLL_UP_OPERATION to COUNT)))
        val child = ResourceDefinition("child", "Child").withMetricDefinitions(
            MetricDefinition("id", "ID").asKey().asString(), MetricDefinition("size", "Size").asInteger(), MetricDefinition("status", "Status").asString())
        val result = ExUnoCollectionResult()
        val root = resource(parent, "p").also(result::addResource)
        // Sizes are 1, 4 and none. Statuses are "OK", "bad" and "ok".
        listOf(resource(child, "c1", "size" to 1, "status" to "OK"), resource(child, "c2", "size" to 4, "status" to "bad"), resource(child, "c3", "status" to "ok"))
            .forEach { result.addResource(it); result.addParentChildRelationship(root, it) }

        result.addAggregateMetrics(parent)
        // sum is 1+4 = 5.0, and c3 without a size is skipped. average is 5/2 = 2.5, and as an
        // integer it gives 2L. count is all 3 children. healthy is 2.0 because "OK" and "ok" both
        // match "ok". sum_all is absent because c3 lacks size. Also absent: the missing metric or
        // value, the unknown "median", the String sum, and no_source.
        assertEquals(mapOf("sum" to 5.0, "average" to 2.5, "whole_average" to 2L, "count" to 3L, "healthy" to 2.0),
                     root.nonKeys.associate { it.type to it.value })
    }

    @Test
    fun `calculated metrics evaluate their expression, round integers and skip a missing variable`() {
        val definition = ResourceDefinition("thing", "Thing").withMetricDefinitions(
            MetricDefinition("id", "ID").asKey().asString(),
            MetricDefinition("a", "A"), MetricDefinition("b", "B"),
            MetricDefinition("ratio", "Ratio").withMetadata(EXPRESSION, "a / b * 100"),
            MetricDefinition("size", "Size").withMetadata(EXPRESSION, "abs(a)"),
            MetricDefinition("total", "Total").asInteger().withMetadata(EXPRESSION, "a + b"))
        val result = ExUnoCollectionResult()
        val complete = resource(definition, "complete", "a" to 1.5, "b" to 1.0).also(result::addResource)
        val partial = resource(definition, "partial", "b" to 2.0).also(result::addResource)

        result.addCalculatedMetrics(definition)
        // ratio is 1.5 / 1.0 * 100 = 150.0 and size is abs(1.5) = 1.5. total is 1.5 + 1.0 = 2.5,
        // which as an integer gives 3L, unlike the roll-up average above, which gave 2L for 2.5.
        assertEquals(mapOf("a" to 1.5, "b" to 1.0, "ratio" to 150.0, "size" to 1.5, "total" to 3L), complete.nonKeys.associate { it.type to it.value })
        // partial has no "a", so every expression that uses it is skipped and only b remains.
        assertEquals(listOf("b"), partial.nonKeys.map { it.type })
    }
}
