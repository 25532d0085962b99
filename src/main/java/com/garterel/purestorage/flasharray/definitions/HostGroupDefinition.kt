/*
 * Declares every metric gathered for a host group as one ResourceDefinition, built by chained
 * builder calls when the object is initialised. It has a string key, raw capacity and performance
 * values that each name a json_key, and derived percentages and sums. The derived metrics carry an
 * expression over other metric keys instead of a json_key, so they depend on the raw metrics by
 * name. Byte-valued capacity and bandwidth fields carry a flag asking for conversion to kibibytes,
 * and latencies are integers in microseconds.
 */
package com.garterel.purestorage.flasharray.definitions

import com.garterel.exuno.common.ExUnoCategory.CAPACITY
import com.garterel.exuno.common.ExUnoCategory.PERFORMANCE
import com.garterel.exuno.common.ExUnoUnit.KIBIBYTES
import com.garterel.exuno.common.ExUnoUnit.KIBIBYTES_PER_SECOND
import com.garterel.exuno.common.ExUnoUnit.MICROSECONDS
import com.garterel.exuno.common.ExUnoUnit.OPS_PER_SECOND
import com.garterel.exuno.common.ExUnoUnit.PERCENT
import com.garterel.exuno.common.ExUnoUnit.READS_PER_SECOND
import com.garterel.exuno.common.ExUnoUnit.WRITES_PER_SECOND
import com.garterel.exuno.definition.MetricDefinition
import com.garterel.exuno.definition.ResourceDefinition

/**
 * As a Kotlin object, this definition is created once, on first access, and shared by every
 * caller. Every PERFORMANCE metric here is tagged KPI, while among the capacity figures only
 * total_used_space_ratio is. Going by their descriptions, the SAN latencies cover only the
 * transfer between array and initiator. read_latency and write_latency cover processing of the
 * whole request. All four are integers in microseconds, so a reading of 1.5 milliseconds appears
 * as 1500.
 */
object HostGroupDefinition {
    /**
     * As a const val, this is a compile-time constant that can appear in annotations and when
     * branches. It names the key metric of the definition. Its value matches the json_key written
     * in that metric's metadata, but the json_key is a separate literal. Changing this constant
     * therefore renames the metric without changing the JSON field it is read from.
     */
    const val HOST_GROUP_KEY = "name"

    /**
     * Built in three groups: the key, then raw metrics each naming a json_key, then derived
     * metrics whose expressions name other metric keys. Renaming a raw key such as
     * provisioned_space or read_iops therefore means editing those expressions too. A
     * bytes-to-kibibytes flag turns 2048 bytes into 2 KiB. thin_provisioning multiplies its own
     * fraction by 100, so 0.4 becomes 40 percent. A data_reduction of 4 gives (1 - 1/4) * 100 = 75
     * percent. A total_used_space of 500 over a provisioned_space of 2000 gives 25 percent. A zero
     * divisor leaves these expressions undefined.
     */
    val definition: ResourceDefinition = ResourceDefinition("host_group", "Host Group")
            .withMetricDefinitions(MetricDefinition(HOST_GROUP_KEY, "Name")
                    .asKey()
                    .asString()
                    .withDescription("Name of the Host Group.")
                    .withMetadata(mapOf("json_key" to "name")))
            .withMetricDefinitions(
                    MetricDefinition("data_reduction", "Data Reduction")
                            .asFloat()
                            .withCategory(CAPACITY_EFFICIENCY)
                            .withDescription("The data reduction ratio of all volumes connected to hosts in this Host Group.")
                            .withMetadata(mapOf("json_key" to "data_reduction")),
                    MetricDefinition("provisioned_space", "Provisioned Space")
                            .asFloat()
                            .withUnits(KIBIBYTES)
                            .withCategory(CAPACITY)
                            .withDescription("The total provisioned space of all volumes connected to hosts in this Host Group.")
                            .withMetadata(mapOf("convert_bytes_to_kibibytes" to "true", "json_key" to "size")),
                    MetricDefinition("snapshot_space", "Snapshot Space")
                            .asFloat()
                            .withCategory(CAPACITY)
                            .withUnits(KIBIBYTES)
                            .withDescription("The total physical space occupied by snapshots on all volumes connected to hosts in this Host Group.")
                            .withMetadata(mapOf("convert_bytes_to_kibibytes" to "true", "json_key" to "snapshots")),
                    MetricDefinition("thin_provisioning", "Thin Provisioning")
                            .asFloat()
                            .withUnits(PERCENT)
                            .withCategory(CAPACITY_EFFICIENCY)
                            .withDescription("The percentage of sectors that do not contain host-written data because the hosts have not written data to them or the sectors have been explicitly trimmed in volumes connected to " +
                                    "hosts in this Host Group.")
                            .withMetadata(mapOf("json_key" to "thin_provisioning", "expression" to "thin_provisioning * 100")),
                    MetricDefinition("total_used_space", "Total Used Space")
                            .asFloat()
                            .withCategory(CAPACITY)
                            .withUnits(KIBIBYTES)
                            .withDescription("The total physical space occupied by system, shared space, volume, and snapshot data on volumes connected to hosts in this Host Group.")
                            .withMetadata(mapOf("convert_bytes_to_kibibytes" to "true", "json_key" to "total")),
                    MetricDefinition("total_reduction", "Total Reduction")
                            .asFloat()
                            .withCategory(CAPACITY_EFFICIENCY)
                            .withDescription("The ratio of data reduction including thin provisioning on volumes connected to hosts in this Host Group.")
                            .withMetadata(mapOf("json_key" to "total_reduction")),
                    MetricDefinition("volume_space", "Volume Space")
                            .asFloat()
                            .withUnits(KIBIBYTES)
                            .withCategory(CAPACITY)
                            .withDescription("The physical space occupied by volumes connected to hosts in this Host Group.")
                            .withMetadata(mapOf("convert_bytes_to_kibibytes" to "true", "json_key" to "volumes")),
                    MetricDefinition("write_bandwidth", "Write Bandwidth")
                            .asFloat()
                            .withUnits(KIBIBYTES_PER_SECOND)
                            .withCategory(PERFORMANCE)
                            .withTag("KPI")
                            .withDescription("The number of bytes written per second on volumes connected to hosts in this Host Group.")
                            .withMetadata(mapOf("convert_bytes_to_kibibytes" to "true", "json_key" to "input_per_sec")),
                    MetricDefinition("read_bandwidth", "Read Bandwidth")
                            .asFloat()
                            .withUnits(KIBIBYTES_PER_SECOND)
                            .withCategory(PERFORMANCE)
                            .withTag("KPI")
                            .withDescription("The number of bytes read per second on volumes connected to hosts in this Host Group.")
                            .withMetadata(mapOf("convert_bytes_to_kibibytes" to "true", "json_key" to "output_per_sec")),
                    MetricDefinition("read_iops", "Read IOPS")
                            .asInteger()
                            .withUnits(READS_PER_SECOND)
                            .withCategory(PERFORMANCE)
                            .withTag("KPI")
                            .withDescription("The number of read requests processed per second on volumes connected to hosts in this Host Group.")
                            .withMetadata(mapOf("json_key" to "reads_per_sec")),
                    MetricDefinition("san_read_latency", "SAN Read Latency")
                            .asInteger()
                            .withUnits(MICROSECONDS)
                            .withCategory(PERFORMANCE)
                            .withTag("KPI")
                            .withDescription("The average time required to transfer data from the array to the initiator on volumes connected to hosts in this Host Group.")
                            .withMetadata(mapOf("json_key" to "san_usec_per_read_op")),
                    MetricDefinition("san_write_latency", "SAN Write Latency")
                            .asInteger()
                            .withUnits(MICROSECONDS)
                            .withCategory(PERFORMANCE)
                            .withTag("KPI")
                            .withDescription("The average time required to transfer data from the initiator to the array on volumes connected to hosts in this Host Group.")
                            .withMetadata(mapOf("json_key" to "san_usec_per_write_op")),
                    MetricDefinition("read_latency", "Read Latency")
                            .asInteger()
                            .withUnits(MICROSECONDS)
                            .withCategory(PERFORMANCE)
                            .withTag("KPI")
                            .withDescription("The average time it takes to process an I/O read request on volumes connected to hosts in this Host Group.")
                            .withMetadata(mapOf("json_key" to "usec_per_read_op")),
                    MetricDefinition("write_latency", "Write Latency")
                            .asInteger()
                            .withUnits(MICROSECONDS)
                            .withCategory(PERFORMANCE)
                            .withTag("KPI")
                            .withDescription("The average time it takes to process an I/O write request on volumes connected to hosts in this Host Group.")
                            .withMetadata(mapOf("json_key" to "usec_per_write_op")),
                    MetricDefinition("write_iops", "Write IOPS")
                            .asInteger()
                            .withUnits(WRITES_PER_SECOND)
                            .withCategory(PERFORMANCE)
                            .withTag("KPI")
                            .withDescription("The number of write requests processed per second on volumes connected to hosts in this Host Group.")
                            .withMetadata(mapOf("json_key" to "writes_per_sec"))
            ).withMetricDefinitions(
                    MetricDefinition("total_used_space_ratio", "Total Used Space")
                            .asFloat()
                            .withUnits(PERCENT)
                            .withCategory(CAPACITY)
                            .withDescription("The percentage of physical space occupied by system, shared space, volume, and snapshot data.")
                            .withTag("KPI")
                            .withMetadata("expression", "(total_used_space / provisioned_space) * 100"),
                    MetricDefinition("data_reduction_ratio", "Data Reduction")
                            .asFloat()
                            .withCategory(CAPACITY_EFFICIENCY)
                            .withUnits(PERCENT)
                            .withDescription("The data reduction ratio of all volumes connected to hosts in this Host Group.")
                            .withMetadata("expression", "(1 - (1 / data_reduction)) * 100"),
                    MetricDefinition("total_reduction_ratio", "Total Reduction")
                            .asFloat()
                            .withCategory(CAPACITY_EFFICIENCY)
                            .withUnits(PERCENT)
                            .withDescription("The data reduction ratio (including thin provisioning) of all volumes connected to hosts in this Host Group.")
                            .withMetadata("expression", "(1 - (1 / total_reduction)) * 100"),
                    MetricDefinition("total_bandwidth", "Total Bandwidth")
                            .asInteger()
                            .withUnits(KIBIBYTES_PER_SECOND)
                            .withCategory(PERFORMANCE)
                            .withTag("KPI")
                            .withDescription("The sum of bytes read and written per second.")
                            .withMetadata("expression", "read_bandwidth + write_bandwidth"),
                    MetricDefinition("total_iops", "Total IOPS")
                            .asInteger()
                            .withUnits(OPS_PER_SECOND)
                            .withCategory(PERFORMANCE)
                            .withTag("KPI")
                            .withDescription("The sum of read and write requests processed per second.")
                            .withMetadata("expression", "read_iops + write_iops"))
}
