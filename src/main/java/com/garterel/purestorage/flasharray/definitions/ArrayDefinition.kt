/*
 * Builds the description of a storage array resource: its key, its string properties, its raw
 * capacity and performance metrics, counts and sums taken from other resource types, and
 * percentages computed from other metrics. Each metric's metadata gives its source. That source is
 * a JSON_KEY path, an EXPRESSION over other metric keys, or a ROLL_UP_RESOURCE with an operation.
 * The type names and metadata keys come from the shared constants file, so the same strings tie
 * these metrics to the volume, host and group types. Expressions refer to metric keys by their
 * plain names, so a renamed key must also be renamed inside every expression that uses it.
 */
package com.garterel.purestorage.flasharray.definitions

import com.garterel.exuno.common.ExUnoCategory
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.exuno.definition.MetricDefinition
import com.garterel.exuno.definition.ResourceDefinition

/**
 * As a Kotlin object it has one shared instance, and its definition property is built when the
 * object is first accessed; JVM class initialisation makes that happen only once.
 */
object ArrayDefinition {

    /**
     * Names the single key metric, but its JSON_KEY metadata repeats the literal "id" instead of
     * this constant, so changing one leaves the other as it was. Being const, the value is copied
     * into callers at compile time, so they must be rebuilt after a change.
     */
    const val ARRAY_KEY = "id"

    /**
     * Each chained withMetricDefinitions call adds one group: key, properties, raw metrics,
     * roll-ups, then calculated metrics. JSON_KEY paths join segments with "|", as in
     * space|capacity. Byte values flagged with CONVERT_BYTES_TO_KIBIBYTES are declared in
     * kibibytes, so 2048 bytes becomes 2 KiB. Expressions turn fractions into percentages: parity
     * 0.95 gives 95, total_used_space 250 over capacity 1000 gives 25, and data_reduction 4 gives
     * (1 - 1/4) * 100 = 75. SUM roll-ups add ROLL_UP_METRIC over resources of ROLL_UP_RESOURCE, so
     * volumes with snapshot_count 3 and 5 give volume_snapshot_count 8.
     */
    val definition: ResourceDefinition = ResourceDefinition(
            ARRAY_TYPE,
            ARRAY_LABEL
    ).withMetricDefinitions(

            // -- Array Keys -- //

            MetricDefinition(
                    ARRAY_KEY,
                    "ID"
            ).asKey().asString().withDescription(
                    "The ID of the Array."
            ).withMetadata(
                    mapOf(JSON_KEY to "id")
            )
    ).withMetricDefinitions(

            // -- Array Properties -- //

            MetricDefinition(
                    "version",
                    "Version"
            ).asProperty().asString().withCategory(
                    ExUnoCategory.DETAILS
            ).withDescription(
                    "The firmware version of the Array."
            ).withMetadata(
                    mapOf(JSON_KEY to "version")
            ),
            MetricDefinition(
                    "revision",
                    "Revision"
            ).asProperty().asString().withCategory(
                    ExUnoCategory.DETAILS
            ).withDescription(
                    "The revision level of the Array."
            ).withMetadata(
                    mapOf(JSON_KEY to "revision")
            ),
            MetricDefinition(
                    "hostname",
                    "Hostname"
            ).asProperty().asString().withCategory(
                    ExUnoCategory.DETAILS
            ).withDescription(
                    "The hostname of the Array."
            ).withMetadata(
                    mapOf(JSON_KEY to "space|hostname")
            )
    ).withMetricDefinitions(

            // -- Array Metrics -- //

            //Space Metrics
            MetricDefinition(
                    "capacity",
                    "Capacity"
            ).asFloat().withUnits(
                    ExUnoUnit.KIBIBYTES
            ).withCategory(
                    ExUnoCategory.CAPACITY
            ).withDescription(
                    "The capacity of the Array."
            ).withMetadata(
                    mapOf(
                            CONVERT_BYTES_TO_KIBIBYTES to "true",
                            JSON_KEY to "space|capacity"
                    )
            ),
            MetricDefinition(
                    "data_reduction",
                    "Data Reduction"
            ).asFloat().withCategory(
                    CAPACITY_EFFICIENCY
            ).withDescription(
                    "The data reduction ratio of the Array."
            ).withMetadata(
                    mapOf(JSON_KEY to "space|data_reduction")
            ),
            MetricDefinition(
                    "parity",
                    "Parity"
            ).asFloat().withUnits(
                    ExUnoUnit.PERCENT
            ).withCategory(
                    ExUnoCategory.DETAILS
            ).withDescription(
                    "The percentage of data that is protected."
            ).withMetadata(
                    mapOf(
                            JSON_KEY to "space|parity",
                            EXPRESSION to "parity * 100"
                    )
            ),
            MetricDefinition(
                    "shared_space",
                    "Shared Space"
            ).asFloat().withUnits(
                    ExUnoUnit.KIBIBYTES
            ).withCategory(
                    ExUnoCategory.CAPACITY
            ).withDescription(
                    "The physical space occupied by deduplicated data."
            ).withMetadata(
                    mapOf(
                            CONVERT_BYTES_TO_KIBIBYTES to "true",
                            JSON_KEY to "space|shared_space"
                    )
            ),
            MetricDefinition(
                    "snapshot_space",
                    "Snapshot Space"
            ).asFloat().withUnits(
                    ExUnoUnit.KIBIBYTES
            ).withCategory(
                    ExUnoCategory.CAPACITY
            ).withDescription(
                    "The physical space occupied by snapshots."
            ).withMetadata(
                    mapOf(
                            CONVERT_BYTES_TO_KIBIBYTES to "true",
                            JSON_KEY to "space|snapshots"
                    )
            ),
            MetricDefinition(
                    "system_space",
                    "System Space"
            ).asFloat().withUnits(
                    ExUnoUnit.KIBIBYTES
            ).withCategory(
                    ExUnoCategory.CAPACITY
            ).withDescription(
                    "The physical space occupied by internal array metadata."
            ).withMetadata(
                    mapOf(
                            CONVERT_BYTES_TO_KIBIBYTES to "true",
                            JSON_KEY to "space|system"
                    )
            ),
            MetricDefinition(
                    "thin_provisioning",
                    "Thin Provisioning"
            ).asFloat().withUnits(
                    ExUnoUnit.PERCENT
            ).withCategory(
                    CAPACITY_EFFICIENCY
            ).withDescription(
                    "The percentage of volume sectors that do not contain host-written data because the hosts have not written data to them or the sectors have been explicitly trimmed."
            ).withMetadata(
                    mapOf(JSON_KEY to "space|thin_provisioning", EXPRESSION to "thin_provisioning * 100")
            ),
            MetricDefinition(
                    "total_used_space",
                    "Total Used Space"
            ).asFloat().withCategory(
                    ExUnoCategory.CAPACITY
            ).withUnits(
                    ExUnoUnit.KIBIBYTES
            ).withDescription(
                    "The total physical space occupied by system, shared space, volume, and snapshot data."
            ).withMetadata(
                    mapOf(
                            CONVERT_BYTES_TO_KIBIBYTES to "true",
                            JSON_KEY to "space|total"
                    )
            ),
            MetricDefinition(
                    "total_reduction",
                    "Total Reduction"
            ).asFloat().withCategory(
                    CAPACITY_EFFICIENCY
            ).withDescription(
                    "The data reduction ratio (including thin provisioning) of the Array."
            ).withMetadata(
                    mapOf(JSON_KEY to "space|total_reduction")
            ),
            MetricDefinition(
                    "volume_space",
                    "Volume Space"
            ).asFloat().withUnits(
                    ExUnoUnit.KIBIBYTES
            ).withCategory(
                    ExUnoCategory.CAPACITY
            ).withDescription(
                    "The physical space occupied by volumes."
            ).withMetadata(
                    mapOf(
                            CONVERT_BYTES_TO_KIBIBYTES to "true",
                            JSON_KEY to "space|volumes"
                    )
            ),


            //Performance
            MetricDefinition(
                    "write_bandwidth",
                    "Write Bandwidth"
            ).asFloat().withUnits(
                    ExUnoUnit.KIBIBYTES_PER_SECOND
            ).withCategory(
                    ExUnoCategory.PERFORMANCE
            ).withTag(
                    "KPI"
            ).withDescription(
                    "The number of bytes written per second."
            ).withMetadata(
                    mapOf(
                            CONVERT_BYTES_TO_KIBIBYTES to "true",
                            JSON_KEY to "monitor|input_per_sec"
                    )
            ),
            MetricDefinition(
                    "read_bandwidth",
                    "Read Bandwidth"
            ).asFloat().withUnits(
                    ExUnoUnit.KIBIBYTES_PER_SECOND
            ).withCategory(
                    ExUnoCategory.PERFORMANCE
            ).withTag(
                    "KPI"
            ).withDescription(
                    "The number of bytes read per second."
            ).withMetadata(
                    mapOf(
                            CONVERT_BYTES_TO_KIBIBYTES to "true",
                            JSON_KEY to "monitor|output_per_sec"
                    )
            ),
            MetricDefinition(
                    "san_read_latency",
                    "SAN Read Latency"
            ).asInteger().withUnits(
                    ExUnoUnit.MICROSECONDS
            ).withCategory(
                    ExUnoCategory.PERFORMANCE
            ).withTag(
                    "KPI"
            ).withDescription(
                    "The average time required to transfer data from the array to the initiator."
            ).withMetadata(
                    mapOf(JSON_KEY to "monitor|san_usec_per_read_op")
            ),
            MetricDefinition(
                    "san_write_latency",
                    "SAN Write Latency"
            ).asInteger().withUnits(
                    ExUnoUnit.MICROSECONDS
            ).withCategory(
                    ExUnoCategory.PERFORMANCE
            ).withTag(
                    "KPI"
            ).withDescription(
                    "The average time required to transfer data from the initiator to the array."
            ).withMetadata(
                    mapOf(JSON_KEY to "monitor|san_usec_per_write_op")
            ),
            MetricDefinition(
                    "read_latency",
                    "Read Latency"
            ).asInteger().withUnits(
                    ExUnoUnit.MICROSECONDS
            ).withCategory(
                    ExUnoCategory.PERFORMANCE
            ).withTag(
                    "KPI"
            ).withDescription(
                    "The average time it takes to process an I/O read request."
            ).withMetadata(
                    mapOf(JSON_KEY to "monitor|usec_per_read_op")
            ),
            MetricDefinition(
                    "write_latency",
                    "Write Latency"
            ).asInteger().withUnits(
                    ExUnoUnit.MICROSECONDS
            ).withCategory(
                    ExUnoCategory.PERFORMANCE
            ).withTag(
                    "KPI"
            ).withDescription(
                    "The average time it takes to process an I/O write request."
            ).withMetadata(
                    mapOf(JSON_KEY to "monitor|usec_per_write_op")
            ),
            MetricDefinition(
                    "queue_depth",
                    "Queue Depth"
            ).asInteger().withCategory(
                    ExUnoCategory.PERFORMANCE
            ).withTag(
                    "KPI"
            ).withDescription(
                    "The average number of queued I/O requests."
            ).withMetadata(
                    mapOf(JSON_KEY to "monitor|queue_depth")
            ),
            MetricDefinition(
                    "read_iops",
                    "Read IOPS"
            ).asInteger().withUnits(
                    ExUnoUnit.READS_PER_SECOND
            ).withCategory(
                    ExUnoCategory.PERFORMANCE
            ).withTag(
                    "KPI"
            ).withDescription(
                    "The number of read requests processed per second."
            ).withMetadata(
                    mapOf(JSON_KEY to "monitor|reads_per_sec")
            ),
            MetricDefinition(
                    "write_iops",
                    "Write IOPS"
            ).asInteger().withUnits(
                    ExUnoUnit.WRITES_PER_SECOND
            ).withCategory(
                    ExUnoCategory.PERFORMANCE
            ).withTag(
                    "KPI"
            ).withDescription(
                    "The number of write requests processed per second."
            ).withMetadata(
                    mapOf(JSON_KEY to "monitor|writes_per_sec")
            )
    ).withMetricDefinitions(

            //Misc
            MetricDefinition(
                    "volume_count",
                    "Volume Count"
            ).asInteger().withCategory(
                    ExUnoCategory.DETAILS
            ).withDescription(
                    "The current number of volumes on the Array."
            ).withMetadata(
                    mapOf(
                            ROLL_UP_RESOURCE to VOLUME_TYPE,
                            ROLL_UP_OPERATION to COUNT
                    )
            ),
            MetricDefinition(
                    "host_count",
                    "Host Count"
            ).asInteger().withCategory(
                    ExUnoCategory.DETAILS
            ).withDescription(
                    "The current number of hosts on the Array."
            ).withMetadata(
                    mapOf(
                            ROLL_UP_RESOURCE to HOST_TYPE,
                            ROLL_UP_OPERATION to COUNT
                    )
            ),
            MetricDefinition(
                    "host_group_count",
                    "Host Group Count"
            ).asInteger().withCategory(
                    ExUnoCategory.DETAILS
            ).withDescription(
                    "The current number of host groups on the Array."
            ).withMetadata(
                    mapOf(
                            ROLL_UP_RESOURCE to HOST_GROUP_TYPE,
                            ROLL_UP_OPERATION to COUNT
                    )
            ),
            MetricDefinition(
                    "volume_group_count",
                    "Volume Group Count"
            ).asInteger().withCategory(
                    ExUnoCategory.DETAILS
            ).withDescription(
                    "The current number of volume groups on the Array."
            ).withMetadata(
                    mapOf(
                            ROLL_UP_RESOURCE to VOLUME_GROUP_TYPE,
                            ROLL_UP_OPERATION to COUNT
                    )
            ),
            MetricDefinition(
                    "protection_group_count",
                    "Protection Group Count"
            ).asInteger().withCategory(
                    ExUnoCategory.DETAILS
            ).withDescription(
                    "The current number of protection groups on the Array."
            ).withMetadata(
                    mapOf(
                            ROLL_UP_RESOURCE to PROTECTION_GROUP_TYPE,
                            ROLL_UP_OPERATION to COUNT
                    )
            ),
            MetricDefinition(
                    "volume_snapshot_count",
                    "Volume Snapshot Count"
            ).asInteger().withCategory(
                    ExUnoCategory.DETAILS
            ).withDescription(
                    "The current number of volume snapshots on the Array."
            ).withMetadata(
                    mapOf(
                            ROLL_UP_RESOURCE to VOLUME_TYPE,
                            ROLL_UP_OPERATION to SUM,
                            ROLL_UP_METRIC to "snapshot_count"
                    )
            ),
            MetricDefinition(
                    "protection_group_snapshot_count",
                    "Protection Group Snapshot Count"
            ).asInteger().withCategory(
                    ExUnoCategory.DETAILS
            ).withDescription(
                    "The current number of protection group snapshots on the Array."
            ).withMetadata(
                    mapOf(
                            ROLL_UP_RESOURCE to PROTECTION_GROUP_TYPE,
                            ROLL_UP_OPERATION to SUM,
                            ROLL_UP_METRIC to "snapshot_count"
                    )
            ),
            MetricDefinition(
                    "total_provisioned_space",
                    "Total Provisioned Space"
            ).asInteger().withUnits(
                    ExUnoUnit.KIBIBYTES
            ).withCategory(
                    ExUnoCategory.CAPACITY
            ).withDescription(
                    "The sum of provisioned space for all volumes on the Array."
            ).withMetadata(
                    mapOf(
                            ROLL_UP_RESOURCE to VOLUME_TYPE,
                            ROLL_UP_OPERATION to SUM,
                            ROLL_UP_METRIC to "provisioned_space"
                    )
            )
    ).withMetricDefinitions(

            // -- Array Calculated Metrics -- //

            MetricDefinition(
                    "total_used_space_ratio",
                    "Total Used Space"
            ).asFloat().withUnits(
                    ExUnoUnit.PERCENT
            ).withCategory(
                    ExUnoCategory.CAPACITY
            ).withDescription(
                    "The percentage of physical space occupied by system, shared space, volume, and snapshot data."
            ).withTag(
                    "KPI"
            ).withMetadata(
                    EXPRESSION, "(total_used_space / capacity) * 100"
            ),
            MetricDefinition(
                    "snapshot_space_ratio",
                    "Snapshot Space"
            ).asFloat().withUnits(
                    ExUnoUnit.PERCENT
            ).withCategory(
                    ExUnoCategory.CAPACITY
            ).withDescription(
                    "The percentage of physical space occupied by snapshots."
            ).withTag(
                    "KPI"
            ).withMetadata(
                    EXPRESSION, "(snapshot_space / capacity) * 100"
            ),
            MetricDefinition(
                    "data_reduction_ratio",
                    "Data Reduction"
            ).asFloat().withCategory(
                    CAPACITY_EFFICIENCY
            ).withUnits(
                    ExUnoUnit.PERCENT
            ).withDescription(
                    "The data reduction ratio of the Array."
            ).withMetadata(
                    EXPRESSION, "(1 - (1 / data_reduction)) * 100"
            ),
            MetricDefinition(
                    "total_reduction_ratio",
                    "Total Reduction"
            ).asFloat().withCategory(
                    CAPACITY_EFFICIENCY
            ).withUnits(
                    ExUnoUnit.PERCENT
            ).withDescription(
                    "The data reduction ratio (including thin provisioning) of the Array."
            ).withMetadata(
                    EXPRESSION, "(1 - (1 / total_reduction)) * 100"
            ),
            MetricDefinition(
                    "total_bandwidth",
                    "Total Bandwidth"
            ).asInteger().withUnits(
                    ExUnoUnit.KIBIBYTES_PER_SECOND
            ).withCategory(
                    ExUnoCategory.PERFORMANCE
            ).withTag(
                    "KPI"
            ).withDescription(
                    "The sum of bytes read and written per second."
            ).withMetadata(
                    EXPRESSION, "read_bandwidth + write_bandwidth"
            ),
            MetricDefinition(
                    "total_iops",
                    "Total IOPS"
            ).asInteger().withUnits(
                    ExUnoUnit.OPS_PER_SECOND
            ).withCategory(
                    ExUnoCategory.PERFORMANCE
            ).withTag(
                    "KPI"
            ).withDescription(
                    "The sum of read and write requests processed per second."
            ).withMetadata(
                    EXPRESSION, "read_iops + write_iops"
            )
    )
}
