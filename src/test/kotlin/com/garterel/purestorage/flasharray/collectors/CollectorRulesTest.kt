/*
 * Checks the row helpers the collectors share and a few collector rules, on hand-built JSON and
 * resources. These cover reading metrics by JSON key, merging and flattening rows, counting
 * snapshots, re-keying volumes by serial number, protection group membership and relationship
 * equality.
 */
package com.garterel.purestorage.flasharray.collectors

import com.garterel.exuno.definition.MetricDefinition
import com.garterel.exuno.result.ExUnoCollectionResult
import com.garterel.exuno.result.ExUnoRelationship
import com.garterel.exuno.result.IRelationship
import com.garterel.purestorage.flasharray.definitions.CONVERT_BYTES_TO_KIBIBYTES
import com.garterel.purestorage.flasharray.definitions.JSON_KEY
import com.garterel.purestorage.flasharray.definitions.VolumeDefinition
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test

class CollectorRulesTest {

    @Test
    fun `getMetrics reads json keys, converts bytes to KiB and drops mismatched or unkeyed definitions`() {
        // "label" is a String definition pointed at a number, and "unkeyed" has no JSON_KEY.
        // Neither appears in the result.
        val definitions = listOf(
            MetricDefinition("label", "Label").asString().withMetadata(mapOf(JSON_KEY to "size")),
            MetricDefinition("size", "Size").withMetadata(mapOf(JSON_KEY to "size", CONVERT_BYTES_TO_KIBIBYTES to "true")),
            MetricDefinition("used", "Used").asInteger().withMetadata(mapOf(JSON_KEY to "space|used")),
            MetricDefinition("unkeyed", "Unkeyed"))
        // size 2048 bytes becomes 2048 / 1024 = 2.0 KiB. "space|used" digs into the nested object,
        // and asInteger makes the 7 a Long.
        val metrics = getMetrics(definitions, JsonObject("""{"size": 2048, "space": {"used": 7}}"""))
        assertEquals(mapOf("size" to 2.0, "used" to 7L), metrics.associate { it.type to it.value })
    }

    @Test
    fun `mergeArrays merges matching rows in order, flattenData joins string arrays, snapshots count by source`() {
        val rows = listOf(JsonObject("""{"name": "a", "x": 1}"""), JsonObject("""{"name": "b"}"""))
        // Arrays merge in list order into rows with the same name. Space's x=4 overwrites
        // Monitor's x=2, Monitor's y=3 is kept, and the empty array changes nothing.
        mergeArrays(rows, listOf("Monitor" to JsonArray("""[{"name": "a", "x": 2, "y": 3}]"""),
                                 "Space" to JsonArray("""[{"name": "a", "x": 4}]"""),
                                 "Empty" to JsonArray()))
        // Row "b" had no match and is left as it was. The rows themselves are changed in place.
        assertEquals(listOf(JsonObject("""{"name": "a", "x": 4, "y": 3}"""), JsonObject("""{"name": "b"}""")), rows)

        val host = JsonObject("""{"iqn": ["i1", "i2"], "wwn": [], "n": 1}""")
        // Changes the row in place: a string array becomes its items joined by commas, an empty
        // array becomes "", and other values stay.
        flattenData(listOf(host))
        assertEquals(JsonObject("""{"iqn": "i1,i2", "wwn": "", "n": 1}"""), host)

        // v1 is the source of two snapshots and v2 of one.
        assertEquals(mapOf("v1" to 2, "v2" to 1), getSnapshotCounts(JsonArray("""[{"source": "v1"}, {"source": "v1"}, {"source": "v2"}]""")))
    }

    @Test
    fun `convertVolumeKeys re-keys volumes by serial number, carries their relationships and drops those without one`() {
        val result = ExUnoCollectionResult()
        val host = HostCollector.createHost("h1")
        val volume = VolumeCollector.createVolume("v1").withMetrics(listOf(VolumeDefinition.definition.toMetric("serial_number", "ABC1")))
        val unknown = VolumeCollector.createVolume("v2")
        listOf(host, volume, unknown).forEach(result::addResource)
        result.addParentChildRelationships(host, listOf(volume, unknown))

        // v2 has no serial_number, so it is dropped along with its relationship to the host.
        VolumeCollector.convertVolumeKeys(result)
        val converted = result.getResourcesOfType("volume").single()
        // The kept volume keeps its name v1 but its only key is now the serial.
        assertEquals("v1" to listOf("serial" to "ABC1"), converted.name to converted.keys.map { it.type to it.value })
        assertEquals("ABC1", converted.getMetricStringValue("serial_number"))
        // The relationship points at the re-keyed resource, with the host still as parent.
        assertEquals(listOf(ExUnoRelationship(host, converted)), result.relationships)
    }

    @Test
    fun `a protection group takes its members from host groups before hosts before volumes`() {
        val result = ExUnoCollectionResult()
        listOf("a", "b", "c").forEach { result.addResource(ProtectionGroupCollector.createProtectionGroup(it)) }
        // "a" has all three lists, so only its host group counts. "b" has a null hgroups, which is
        // treated as absent, so its host counts. "c" has only volumes.
        ProtectionGroupCollector.createRelationships(JsonArray("""[
            {"name": "a", "hgroups": ["hg"], "hosts": ["h"], "volumes": ["v"]},
            {"name": "b", "hgroups": null, "hosts": ["h"], "volumes": ["v"]},
            {"name": "c", "volumes": ["v"]}]"""), result)
        assertEquals(listOf("a" to "host_group", "b" to "host", "c" to "volume"),
                     result.relationships.map { result.getResourceById(it.resourceOneId)!!.name to it.resourceTwoType })
    }

    @Suppress("DEPRECATION")
    @Test
    fun `relationships built by different constructors are equal when they join the same resources in the same roles`() {
        val group = HostGroupCollector.createHostGroup("hg")
        val host = HostCollector.createHost("h")
        val plain = ExUnoRelationship(group, host)
        assertEquals(plain, ExUnoRelationship(IRelationship.Type.PARENT_CHILD, group, host))
        // Naming the roles explicitly gives the same relationship as (group, host) even though
        // host is passed first.
        assertEquals(plain, ExUnoRelationship(IRelationship.Type.PARENT_CHILD, host, IRelationship.Role.CHILD, group, IRelationship.Role.PARENT))
        assertEquals(plain, ExUnoRelationship(plain))
        // Swapping parent and child, or changing the type to COMPANIONS, makes them unequal.
        assertNotEquals(plain, ExUnoRelationship(host, group))
        assertNotEquals(plain, ExUnoRelationship(IRelationship.Type.COMPANIONS, group, host))
    }
}
