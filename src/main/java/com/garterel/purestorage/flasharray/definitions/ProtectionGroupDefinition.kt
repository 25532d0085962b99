/*
 * Declares the metrics for a protection group as one ResourceDefinition. It has a string key read
 * from the name field and a DETAILS property holding the replication target arrays as one
 * comma-separated string. It also has snapshot space in kibibytes, tagged KPI, and a snapshot
 * count.
 */
package com.garterel.purestorage.flasharray.definitions

import com.garterel.exuno.common.ExUnoCategory.CAPACITY
import com.garterel.exuno.common.ExUnoCategory.DETAILS
import com.garterel.exuno.common.ExUnoUnit.KIBIBYTES
import com.garterel.exuno.definition.MetricDefinition
import com.garterel.exuno.definition.ResourceDefinition

object ProtectionGroupDefinition {
    /**
     * Equals the json_key of the name metric, but that json_key is a separate literal. Changing
     * this constant renames the key metric without moving the field it is read from.
     */
    const val PROTECTION_GROUP_KEY = "name"

    /**
     * snapshot_space carries the bytes-to-kibibytes flag, so 1048576 bytes would read as 1024 KiB.
     * snapshot_count is the only metric here that sets no metadata at all.
     */
    val definition: ResourceDefinition = ResourceDefinition("protection_group", "Protection Group")
            .withMetricDefinitions(
                    MetricDefinition(PROTECTION_GROUP_KEY, "Name")
                            .asKey()
                            .asString()
                            .withDescription("Name of the Protection Group.")
                            .withMetadata(mapOf("json_key" to "name"))
            ).withMetricDefinitions(
                    MetricDefinition("targets", "Targets")
                            .asProperty()
                            .asString()
                            .withCategory(DETAILS)
                            .withDescription("A comma-separated list of arrays targeted by this Protection Group for replication purposes.")
                            .withMetadata(mapOf("json_key" to "targets"))
            ).withMetricDefinitions(
                    MetricDefinition("snapshot_space", "Snapshot Space")
                            .asFloat()
                            .withUnits(KIBIBYTES)
                            .withCategory(CAPACITY)
                            .withTag("KPI")
                            .withDescription("The physical space occupied by snapshots.")
                            .withMetadata(mapOf("convert_bytes_to_kibibytes" to "true", "json_key" to "snapshots")),
                    MetricDefinition("snapshot_count", "Snapshot Count")
                            .asInteger()
                            .withCategory(DETAILS)
                            .withDescription("The current number of snapshots of the Protection Group.")
            )
}
