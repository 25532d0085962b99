/*
 * Describes, as one shared resource definition, how a storage host is modelled: a single string
 * key, two string properties, raw capacity and performance metrics, and derived percentages. Each
 * entry carries metadata: a json_key naming its source field, a convert_bytes_to_kibibytes flag on
 * byte-sized values, and, for derived values, an expression written over other entries' keys.
 * Because those expressions refer to keys such as provisioned_space, read_iops and write_bandwidth
 * by their string names, renaming any of these keys means editing every expression that mentions
 * it. The four chained withMetricDefinitions calls group the key, properties, metrics and ratios.
 */
package com.garterel.purestorage.flasharray.definitions

import com.garterel.exuno.common.ExUnoCategory
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.exuno.definition.MetricDefinition
import com.garterel.exuno.definition.ResourceDefinition

/**
 * As a Kotlin object, definition is built once, when the object is first accessed, and then shared
 * by every caller. HOST_KEY is used both as the resource key and as the key of the Name entry.
 * Several expressions can be traced with sample values. With total_used_space 512 and
 * provisioned_space 1024, total_used_space_ratio is (512 / 1024) * 100 = 50. With data_reduction
 * 4, data_reduction_ratio is (1 - 1/4) * 100 = 75. A thin_provisioning value of 0.25 becomes 25.
 * The pair total_used_space and total_used_space_ratio share the display name "Total Used Space",
 * so only their keys tell them apart.
 */
object HostDefinition {

    // region Resource Definition Properties

    const val HOST_KEY = "host"

    // endregion

    // region Resource Definitions

    val definition: ResourceDefinition = ResourceDefinition(
        HOST_KEY,
        "Host"
    ).withMetricDefinitions(
        // region Keys
        MetricDefinition(HOST_KEY, "Name").asKey()
            .asString()
            .withDescription("Name of the Host.")
            .withMetadata(mapOf("json_key" to "name"))
        // endregion
    ).withMetricDefinitions(
        // region Properties
        MetricDefinition("iqns", "IQNs").asProperty().asString()
            .withCategory(ExUnoCategory.DETAILS)
            .withDescription("A comma-separated list of IQNs associated with this host.")
            .withMetadata(mapOf("json_key" to "iqn")),
        MetricDefinition("wwns", "WWNs").asProperty().asString()
            .withCategory(ExUnoCategory.DETAILS)
            .withDescription("A comma-separated list of WWNs associated with this host.")
            .withMetadata(mapOf("json_key" to "wwn"))
        // endregion
    ).withMetricDefinitions(
        // region Metrics
        MetricDefinition("total_used_space", "Total Used Space").asFloat()
            .withCategory(ExUnoCategory.CAPACITY)
            .withUnits(ExUnoUnit.KIBIBYTES)
            .withDescription("The total physical space occupied by system, shared space, volume, and snapshot data.")
            .withMetadata(
                mapOf(
                    "convert_bytes_to_kibibytes" to "true",
                    "json_key" to "total"
                )
            ),
        MetricDefinition("snapshot_space", "Snapshot Space").asFloat()
            .withCategory(ExUnoCategory.CAPACITY)
            .withUnits(ExUnoUnit.KIBIBYTES)
            .withDescription("The physical space occupied by snapshots on volumes connected to this Host.")
            .withMetadata(
                mapOf(
                    "convert_bytes_to_kibibytes" to "true",
                    "json_key" to "snapshots"
                )
            ),
        MetricDefinition("volume_space", "Volume Space").asFloat()
            .withCategory(ExUnoCategory.CAPACITY)
            .withUnits(ExUnoUnit.KIBIBYTES)
            .withDescription("The physical space occupied by all volumes connected to this Host.")
            .withMetadata(
                mapOf(
                    "convert_bytes_to_kibibytes" to "true",
                    "json_key" to "volumes"
                )
            ),
        MetricDefinition("data_reduction", "Data Reduction").asFloat()
            .withCategory(CAPACITY_EFFICIENCY)
            .withDescription("The data reduction ratio of all volumes connected to this Host.")
            .withMetadata(mapOf("json_key" to "data_reduction")),
        MetricDefinition("provisioned_space", "Provisioned Space").asFloat()
            .withUnits(ExUnoUnit.KIBIBYTES)
            .withCategory(ExUnoCategory.CAPACITY)
            .withDescription("The provisioned space of volumes connected to this Host.")
            .withMetadata(
                mapOf(
                    "convert_bytes_to_kibibytes" to "true",
                    "json_key" to "size"
                )
            ),
        MetricDefinition("thin_provisioning", "Thin Provisioning").asFloat()
            .withUnits(ExUnoUnit.PERCENT)
            .withCategory(CAPACITY_EFFICIENCY)
            .withDescription("The percentage of sectors that do not contain host-written data because the hosts have not written data to them or the sectors have been explicitly trimmed in volumes connected to this Host.")
            .withMetadata(mapOf("json_key" to "thin_provisioning", "expression" to "thin_provisioning * 100")),
        MetricDefinition("total_reduction", "Total Reduction").asFloat()
            .withCategory(CAPACITY_EFFICIENCY)
            .withDescription("The data reduction ratio (including thin provisioning) of all volumes connected to this Host.")
            .withMetadata(mapOf("json_key" to "total_reduction")),
        MetricDefinition("write_iops", "Write IOPS").asInteger()
            .withUnits(ExUnoUnit.WRITES_PER_SECOND)
            .withCategory(ExUnoCategory.PERFORMANCE)
            .withTag("KPI")
            .withDescription("The number of write requests processed per second on volumes connected to this Host.")
            .withMetadata(mapOf("json_key" to "writes_per_sec")),
        MetricDefinition("write_latency", "Write Latency").asInteger()
            .withUnits(ExUnoUnit.MICROSECONDS)
            .withCategory(ExUnoCategory.PERFORMANCE)
            .withTag("KPI")
            .withDescription("The average time it takes to process an I/O write request on volumes connected to this Host.")
            .withMetadata(mapOf("json_key" to "usec_per_write_op")),
        MetricDefinition("read_bandwidth", "Read Bandwidth").asFloat()
            .withUnits(ExUnoUnit.KIBIBYTES_PER_SECOND)
            .withCategory(ExUnoCategory.PERFORMANCE)
            .withTag("KPI")
            .withDescription("The number of bytes read per second on volumes connected to this Host.")
            .withMetadata(
                mapOf(
                    "convert_bytes_to_kibibytes" to "true",
                    "json_key" to "output_per_sec"
                )
            ),
        MetricDefinition("san_read_latency", "SAN Read Latency").asInteger()
            .withUnits(ExUnoUnit.MICROSECONDS)
            .withCategory(ExUnoCategory.PERFORMANCE)
            .withTag("KPI")
            .withDescription("The average time required to transfer data from the array to the initiator on volumes connected to this Host.")
            .withMetadata(mapOf("json_key" to "san_usec_per_read_op")),
        MetricDefinition("read_iops", "Read IOPS").asInteger()
            .withUnits(ExUnoUnit.READS_PER_SECOND)
            .withCategory(ExUnoCategory.PERFORMANCE)
            .withTag("KPI")
            .withDescription("The number of read requests processed per second on volumes connected to this Host.")
            .withMetadata(mapOf("json_key" to "reads_per_sec")),
        MetricDefinition("write_bandwidth", "Write Bandwidth").asFloat()
            .withUnits(ExUnoUnit.KIBIBYTES_PER_SECOND)
            .withCategory(ExUnoCategory.PERFORMANCE)
            .withTag("KPI")
            .withDescription("The number of bytes written per second on volumes connected to this Host.")
            .withMetadata(
                mapOf(
                    "convert_bytes_to_kibibytes" to "true",
                    "json_key" to "input_per_sec"
                )
            ),
        MetricDefinition("san_write_latency", "SAN Write Latency").asInteger()
            .withUnits(ExUnoUnit.MICROSECONDS)
            .withCategory(ExUnoCategory.PERFORMANCE)
            .withTag("KPI")
            .withDescription("The average time required to transfer data from the initiator to the array on volumes connected to this Host.")
            .withMetadata(mapOf("json_key" to "san_usec_per_write_op")),
        MetricDefinition("read_latency", "Read Latency").asInteger()
            .withUnits(ExUnoUnit.MICROSECONDS)
            .withCategory(ExUnoCategory.PERFORMANCE)
            .withTag("KPI")
            .withDescription("The average time it takes to process an I/O read request on volumes connected to this Host.")
            .withMetadata(mapOf("json_key" to "usec_per_read_op"))
        // endregion
    ).withMetricDefinitions(
        // region Ratios
        MetricDefinition("total_used_space_ratio", "Total Used Space").asFloat()
            .withUnits(ExUnoUnit.PERCENT)
            .withCategory(ExUnoCategory.CAPACITY)
            .withDescription("The percentage of physical space occupied by system, shared space, volume, and snapshot data.")
            .withTag("KPI")
            .withMetadata("expression", "(total_used_space / provisioned_space) * 100"),
        MetricDefinition("data_reduction_ratio", "Data Reduction").asFloat()
            .withCategory(CAPACITY_EFFICIENCY)
            .withUnits(ExUnoUnit.PERCENT)
            .withDescription("The data reduction ratio of all volumes connected to this Host.")
            .withMetadata("expression", "(1 - (1 / data_reduction)) * 100"),
        MetricDefinition("total_reduction_ratio", "Total Reduction").asFloat()
            .withCategory(CAPACITY_EFFICIENCY)
            .withUnits(ExUnoUnit.PERCENT)
            .withDescription("The data reduction ratio (including thin provisioning) of all volumes connected to this Host.")
            .withMetadata("expression", "(1 - (1 / total_reduction)) * 100"),
        MetricDefinition("total_bandwidth", "Total Bandwidth").asInteger()
            .withUnits(ExUnoUnit.KIBIBYTES_PER_SECOND)
            .withCategory(ExUnoCategory.PERFORMANCE)
            .withTag("KPI")
            .withDescription("The sum of bytes read and written per second.")
            .withMetadata("expression", "read_bandwidth + write_bandwidth"),
        MetricDefinition("total_iops", "Total IOPS").asInteger()
            .withUnits(ExUnoUnit.OPS_PER_SECOND)
            .withCategory(ExUnoCategory.PERFORMANCE)
            .withTag("KPI")
            .withDescription("The sum of read and write requests processed per second.")
            .withMetadata("expression", "read_iops + write_iops")
        // endregion
    )

    // endregion
}
