/*
 * Describes the volume resource as one fixed set of metric definitions, built once in a single
 * builder chain held by an object. The chain is split into four withMetricDefinitions groups: the
 * key, string properties, numeric metrics, and derived metrics. The numeric metrics are tied to
 * response fields through their json_key metadata. The derived metrics carry only an expression
 * that names other metrics of this definition. Byte-valued fields pair a kibibyte unit with a
 * convert_bytes_to_kibibytes flag. The percentage expressions divide one metric by another:
 * snapshot_space 200 over provisioned_space 1000 gives (200 / 1000) * 100 = 20.
 */
package com.garterel.purestorage.flasharray.definitions

import com.garterel.exuno.common.ExUnoCategory
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.exuno.definition.MetricDefinition
import com.garterel.exuno.definition.ResourceDefinition

/**
 * VOLUME_KEY is used as the key metric's name, and its json_key is "serial", so the key and the
 * serial_number property both read the same serial field. The thin_provisioning metric holds both
 * a json_key and the expression thin_provisioning * 100, so a field value of 0.25 reads as 25
 * percent. For data_reduction_ratio, a data_reduction of 4 gives (1 - (1 / 4)) * 100 = 75 percent.
 * The expression strings are plain text, so renaming a metric such as provisioned_space, read_iops
 * or write_bandwidth also means editing every expression that names it.
 */
object VolumeDefinition {
    /**
     * The key for resources returned by the Volume Endpoint.
     */
    const val VOLUME_KEY = "serial"

    /**
     * Definition for a Volume.
     */
    val definition = ResourceDefinition("volume", "Volume")
            .withMetricDefinitions(
                    MetricDefinition(VOLUME_KEY, "Serial Number")
                            .asKey()
                            .asString()
                            .withDescription("Serial Number of the Volume.")
                            .withMetadata(mapOf("json_key" to "serial"))
            ).withMetricDefinitions(
                    MetricDefinition("creation_timestamp", "Creation Timestamp")
                            .asProperty()
                            .asString()
                            .withCategory(ExUnoCategory.DETAILS)
                            .withDescription("A timestamp representing the time when Volume object was created.")
                            .withMetadata(mapOf("json_key" to "created")),
                    MetricDefinition("serial_number", "Serial Number")
                            .asProperty()
                            .asString()
                            .withCategory(ExUnoCategory.DETAILS)
                            .withDescription("Serial Number of the Volume.")
                            .withMetadata(mapOf("json_key" to "serial")),
                    MetricDefinition("naa_id", "NAA ID")
                            .asProperty()
                            .asString()
                            .withCategory(ExUnoCategory.DETAILS)
                            .withDescription("NAA ID of the Volume.")
                            .asExternalIdentifier()
            ).withMetricDefinitions(
                    MetricDefinition("provisioned_space", "Provisioned Space")
                            .asFloat()
                            .withUnits(ExUnoUnit.KIBIBYTES)
                            .withCategory(ExUnoCategory.CAPACITY)
                            .withDescription("The provisioned size of the Volume.")
                            .withMetadata(mapOf(
                                    "convert_bytes_to_kibibytes" to "true",
                                    "json_key" to "size"
                            )),
                    MetricDefinition("data_reduction", "Data Reduction")
                            .asFloat()
                            .withCategory(CAPACITY_EFFICIENCY)
                            .withDescription("The data reduction ratio of the Volume.")
                            .withMetadata(mapOf("json_key" to "data_reduction")),
                    MetricDefinition("snapshot_space", "Snapshot Space")
                            .asFloat()
                            .withUnits(ExUnoUnit.KIBIBYTES)
                            .withCategory(ExUnoCategory.CAPACITY)
                            .withDescription("The physical space occupied by snapshots.")
                            .withMetadata(mapOf(
                                    "convert_bytes_to_kibibytes" to "true",
                                    "json_key" to "snapshots"
                            )),
                    MetricDefinition("thin_provisioning", "Thin Provisioning")
                            .asFloat()
                            .withUnits(ExUnoUnit.PERCENT)
                            .withCategory(CAPACITY_EFFICIENCY)
                            .withDescription("The percentage of volume sectors that do not contain host-written data because the hosts have not written data to them or the sectors have been explicitly trimmed.")
                            .withMetadata(mapOf("json_key" to "thin_provisioning", "expression" to "thin_provisioning * 100")),
                    MetricDefinition("total_used_space", "Total Used Space")
                            .asFloat()
                            .withCategory(ExUnoCategory.CAPACITY)
                            .withUnits(ExUnoUnit.KIBIBYTES)
                            .withDescription("The total physical space occupied by system, shared space, volume, and snapshot data.")
                            .withMetadata(mapOf(
                                    "convert_bytes_to_kibibytes" to "true",
                                    "json_key" to "total"
                            )),
                    MetricDefinition("total_reduction", "Total Reduction")
                            .asFloat()
                            .withCategory(CAPACITY_EFFICIENCY)
                            .withDescription("The data reduction ratio (including thin provisioning) of the Volume.")
                            .withMetadata(mapOf("json_key" to "total_reduction")),
                    MetricDefinition("volume_space", "Volume Space")
                            .asFloat()
                            .withUnits(ExUnoUnit.KIBIBYTES)
                            .withCategory(ExUnoCategory.CAPACITY)
                            .withDescription("The physical space occupied by the Volume.")
                            .withMetadata(mapOf(
                                    "convert_bytes_to_kibibytes" to "true",
                                    "json_key" to "volumes"
                            )),
                    MetricDefinition("write_bandwidth", "Write Bandwidth")
                            .asFloat()
                            .withUnits(ExUnoUnit.KIBIBYTES_PER_SECOND)
                            .withCategory(ExUnoCategory.PERFORMANCE)
                            .withTag("KPI")
                            .withDescription("The number of bytes written per second.")
                            .withMetadata(mapOf(
                                    "convert_bytes_to_kibibytes" to "true",
                                    "json_key" to "input_per_sec"
                            )),
                    MetricDefinition("read_bandwidth", "Read Bandwidth")
                            .asFloat()
                            .withUnits(ExUnoUnit.KIBIBYTES_PER_SECOND)
                            .withCategory(ExUnoCategory.PERFORMANCE)
                            .withTag("KPI")
                            .withDescription("The number of bytes read per second.")
                            .withMetadata(mapOf(
                                    "convert_bytes_to_kibibytes" to "true",
                                    "json_key" to "output_per_sec"
                            )),
                    MetricDefinition("san_read_latency", "SAN Read Latency")
                            .asInteger()
                            .withUnits(ExUnoUnit.MICROSECONDS)
                            .withCategory(ExUnoCategory.PERFORMANCE)
                            .withTag("KPI")
                            .withDescription("The average time required to transfer data from the array to the initiator.")
                            .withMetadata(mapOf("json_key" to "san_usec_per_read_op")),
                    MetricDefinition("san_write_latency", "SAN Write Latency")
                            .asInteger()
                            .withUnits(ExUnoUnit.MICROSECONDS)
                            .withCategory(ExUnoCategory.PERFORMANCE)
                            .withTag("KPI")
                            .withDescription("The average time required to transfer data from the initiator to the array.")
                            .withMetadata(mapOf("json_key" to "san_usec_per_write_op")),
                    MetricDefinition("read_latency", "Read Latency")
                            .asInteger()
                            .withUnits(ExUnoUnit.MICROSECONDS)
                            .withCategory(ExUnoCategory.PERFORMANCE)
                            .withTag("KPI")
                            .withDescription("The average time it takes to process an I/O read request.")
                            .withMetadata(mapOf("json_key" to "usec_per_read_op")),
                    MetricDefinition("write_latency", "Write Latency")
                            .asInteger()
                            .withUnits(ExUnoUnit.MICROSECONDS)
                            .withCategory(ExUnoCategory.PERFORMANCE)
                            .withTag("KPI")
                            .withDescription("The average time it takes to process an I/O write request.")
                            .withMetadata(mapOf("json_key" to "usec_per_write_op")),
                    MetricDefinition("read_iops", "Read IOPS")
                            .asInteger()
                            .withUnits(ExUnoUnit.READS_PER_SECOND)
                            .withCategory(ExUnoCategory.PERFORMANCE)
                            .withTag("KPI")
                            .withDescription("The number of read requests processed per second.")
                            .withMetadata(mapOf("json_key" to "reads_per_sec")),
                    MetricDefinition("write_iops", "Write IOPS")
                            .asInteger()
                            .withUnits(ExUnoUnit.WRITES_PER_SECOND)
                            .withCategory(ExUnoCategory.PERFORMANCE)
                            .withTag("KPI")
                            .withDescription("The number of write requests processed per second.")
                            .withMetadata(mapOf("json_key" to "writes_per_sec")),
                    MetricDefinition("snapshot_count", "Snapshot Count")
                            .asInteger()
                            .withCategory(ExUnoCategory.DETAILS)
                            .withDescription("The current number of snapshots of the Volume.")
            ).withMetricDefinitions(
                    MetricDefinition("total_used_space_ratio", "Total Used Space")
                            .asFloat()
                            .withUnits(ExUnoUnit.PERCENT)
                            .withCategory(ExUnoCategory.CAPACITY)
                            .withDescription("The percentage of physical space occupied by system, shared space, volume, and snapshot data.")
                            .withTag("KPI")
                            .withMetadata("expression", "(total_used_space / provisioned_space) * 100"),
                    MetricDefinition("snapshot_space_ratio", "Snapshot Space")
                            .asFloat()
                            .withUnits(ExUnoUnit.PERCENT)
                            .withCategory(ExUnoCategory.CAPACITY)
                            .withDescription("The percentage of physical space occupied by snapshots.")
                            .withTag("KPI")
                            .withMetadata("expression", "(snapshot_space / provisioned_space) * 100"),
                    MetricDefinition("data_reduction_ratio", "Data Reduction")
                            .asFloat()
                            .withCategory(CAPACITY_EFFICIENCY)
                            .withUnits(ExUnoUnit.PERCENT)
                            .withDescription("The data reduction ratio of the Volume.")
                            .withMetadata("expression", "(1 - (1 / data_reduction)) * 100"),
                    MetricDefinition("total_reduction_ratio", "Total Reduction")
                            .asFloat()
                            .withCategory(CAPACITY_EFFICIENCY)
                            .withUnits(ExUnoUnit.PERCENT)
                            .withDescription("The data reduction ratio (including thin provisioning) of the Volume.")
                            .withMetadata("expression", "(1 - (1 / total_reduction)) * 100"),
                    MetricDefinition("total_bandwidth", "Total Bandwidth")
                            .asInteger()
                            .withUnits(ExUnoUnit.KIBIBYTES_PER_SECOND)
                            .withCategory(ExUnoCategory.PERFORMANCE)
                            .withTag("KPI")
                            .withDescription("The sum of bytes read and written per second.")
                            .withMetadata("expression", "read_bandwidth + write_bandwidth"),
                    MetricDefinition("total_iops", "Total IOPS")
                            .asInteger()
                            .withUnits(ExUnoUnit.OPS_PER_SECOND)
                            .withCategory(ExUnoCategory.PERFORMANCE)
                            .withTag("KPI")
                            .withDescription("The sum of read and write requests processed per second.")
                            .withMetadata("expression", "read_iops + write_iops")
            )
}
