/*
 * Holds the metadata keys and values shared by metric definitions, one extra category, and the
 * type and label strings of each resource.
 */
package com.garterel.purestorage.flasharray.definitions

import com.garterel.exuno.common.ExUnoCategory

const val JSON_KEY = "json_key"
const val EXPRESSION = "expression"
const val CONVERT_BYTES_TO_KIBIBYTES = "convert_bytes_to_kibibytes"
const val ROLL_UP_RESOURCE = "roll_up_resource"
const val ROLL_UP_METRIC = "roll_up_metric"
const val ROLL_UP_METRIC_VALUE = "roll_up_metric_value"
/**
 * Its values are COUNT, COUNT_WITH_VALUE, SUM, SUM_IF_ALL_PRESENT or AVERAGE; SUM entries in
 * ArrayDefinition pair it with ROLL_UP_METRIC.
 */
const val ROLL_UP_OPERATION = "roll_up_operation"
const val COUNT = "count"
const val COUNT_WITH_VALUE = "count_with_value"
const val SUM = "sum"
const val SUM_IF_ALL_PRESENT = "sum_if_all_present"
const val AVERAGE = "average"

/**
 * A category made here beside the library's ExUnoCategory values, used for the reduction and
 * thin-provisioning metrics.
 */
val CAPACITY_EFFICIENCY = ExUnoCategory("Capacity Efficiency")

// -- Resource Types -- //
const val ARRAY_TYPE = "array"
const val ARRAY_LABEL = "Array"

const val VOLUME_TYPE = "volume"
const val VOLUME_LABEL = "Volume"

const val HOST_TYPE = "host"
const val HOST_LABEL = "Host"

const val PROTECTION_GROUP_TYPE = "protection_group"
const val PROTECTION_GROUP_LABEL = "Protection Group"

const val HOST_GROUP_TYPE = "host_group"
const val HOST_GROUP_LABEL = "Host Group"

const val VOLUME_GROUP_TYPE = "volume_group"
const val VOLUME_GROUP_LABEL = "Volume Group"
