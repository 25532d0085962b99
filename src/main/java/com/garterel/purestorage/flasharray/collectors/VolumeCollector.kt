package com.garterel.purestorage.flasharray.collectors

import com.garterel.exuno.common.ExUnoException
import com.garterel.exuno.logging.ExUnoLogger
import com.garterel.exuno.result.ExUnoCollectionResult
import com.garterel.exuno.result.ExUnoRelationship
import com.garterel.exuno.result.ExUnoResource
import com.garterel.purestorage.flasharray.Endpoint
import com.garterel.purestorage.flasharray.QueryType
import com.garterel.purestorage.flasharray.common.addCalculatedMetrics
import com.garterel.purestorage.flasharray.definitions.VolumeDefinition
import com.vmware.kotluno.Timer
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject

object VolumeCollector : Collector() {

    //region Member Variables

    /**
     * Queries used to collect the various type of [VolumeDefinition]
     */
    override val queries = Queries(
        Endpoint.VOLUME,
        QueryType.MONITOR,
        QueryType.SPACE,
        QueryType.CONNECTIONS,
        QueryType.SNAPSHOTS
    )

    /**
     * The serial number metric of a volume.
     * Its lowercased value is appended to the naa prefix to build the naa id metric.
     */
    private const val SERIAL_NUMBER_METRIC_TYPE = "serial_number"

    //endregion

    //region Collect Method

    override fun collect(collectionResult: ExUnoCollectionResult) {

        // Get our JSON objects
        val baseJson = get(Endpoint.VOLUME)
        // All five queries are read before any resource is built, since resources need the merged
        // data and relationships need the resources.
        val monitorJson = get(Endpoint.VOLUME, QueryType.MONITOR)
        val spaceJson = get(Endpoint.VOLUME, QueryType.SPACE)
        val connectionsJson = get(Endpoint.VOLUME, QueryType.CONNECTIONS)
        val snapshotJson = get(Endpoint.VOLUME, QueryType.SNAPSHOTS)

        // Parse out each resource and add it to our result
        createResources(baseJson, monitorJson, spaceJson, snapshotJson, collectionResult)

        // Add our relationship information
        createRelationships(connectionsJson, collectionResult)

        // Calculate any of the generic metrics declared on the definition
        collectionResult.addCalculatedMetrics(VolumeDefinition.definition)
    }

    //endregion

    //region Resource Creation

    fun createResources(
        base: JsonArray,
        monitor: JsonArray,
        space: JsonArray,
        snapshots: JsonArray,
        collectionResult: ExUnoCollectionResult
    ) {
        Timer.measure("Creating volume resources") {

            // Entries that are not JSON objects are dropped.
            val volumes = base.mapNotNull { it as? JsonObject }
            val snapshotsCount = getSnapshotCounts(snapshots)

            // The monitor and space rows are merged into these base volume objects before metrics
            // are read, so one resource carries metrics from all three queries.
            mergeArrays(volumes, listOf(
                Pair("Monitor", monitor),
                Pair("Space", space)
            ))

            // For each of our merged volumes, create the resource with its metrics
            volumes.forEach { baseVolume ->

                baseVolume.getString("name")?.let { volumeName ->

                    // Create the resource with the volume name as the natural key
                    val volume = createVolume(volumeName)

                    // Add all the non key metrics
                    volume.addMetrics(getMetrics(VolumeDefinition.definition.nonKeyDefinitions, baseVolume))
                    // Naa id and snapshot count are added only when a serial number metric was
                    // collected, so a volume without one gets neither.
                    volume.getMetric(SERIAL_NUMBER_METRIC_TYPE)?.let { serialNumber ->
                        volume.addMetric(
                            VolumeDefinition.definition.getMetricDefinition(
                                "naa_id"
                            ).toMetric("naa.624a9370${serialNumber.stringValue.toLowerCase()}")
                        )
                        // A volume missing from the snapshot listing gets no snapshot_count metric
                        // rather than a zero.
                        snapshotsCount[volumeName]?.let { count ->
                            volume.addMetric(
                                VolumeDefinition.definition.getMetricDefinition(
                                    "snapshot_count"
                                ).toMetric(count)
                            )
                        }
                    }

                    collectionResult.addResource(volume)
                }
            }
        }
    }

    /**
     * The name is used as the "serial" key here so connections, which only carry the volume name,
     * can be matched; convertVolumeKeys later swaps it for the real serial number.
     */
    fun createVolume(name: String): ExUnoResource {

        // Very strangely, the name acts as the natural key, so make it so
        val sn = VolumeDefinition.definition.toMetric("serial", name)

        return VolumeDefinition.definition.toResource(name, listOf(sn))
    }

    fun createRelationships(
        connections: JsonArray,
        collectionResult: ExUnoCollectionResult
    ) {
        // Any failure while linking is logged and swallowed, so resources already added stay in
        // the result without relationships.
        try {

            // Create a Map where the key is the Volume Name and the Values are a list of
            // parent relationships which includes host groups and hosts.
            val connectionMap = connections
                .mapNotNull { it as? JsonObject }
                .flatMap { connection ->

                    val volume = connection.getString("name") ?: return@flatMap emptyList()
                    // Rows without a volume or host name give no parents and are skipped.
                    val host = connection.getString("host") ?: return@flatMap emptyList()
                    val group = connection.getString("hgroup")

                    // Every connection links the volume to its host; a host group link is added as
                    // well only when the connection names one.
                    if (group == null) {
                        listOf(volume to HostCollector.createHost(host))
                    }
                    else {
                        listOf(volume to HostCollector.createHost(host), volume to HostGroupCollector.createHostGroup(group))
                    }
                }.groupBy(
                    { it.first },
                    { it.second }
                )

            // This must run after createResources, since it only links volumes already present in
            // the result; connections for unknown volume names are ignored.
            collectionResult
                .getResourcesOfType(VolumeDefinition.definition.type)
                .forEach { volumeFromPure ->
                    connectionMap[volumeFromPure.name]?.let { parents ->
                        parents.forEach { parent ->
                            if (!collectionResult.hasResource(parent.uniqueId)) {
                                collectionResult.addResource(parent)
                            }
                        }
                        parents.forEach { parent ->
                            if (!collectionResult.hasRelationship(parent.uniqueId, volumeFromPure.uniqueId)) {
                                collectionResult.addParentChildRelationship(parent, volumeFromPure)
                            }
                        }
                    }
                }
        }
        catch (ex: Exception) {
            ExUnoLogger.error(ex.message, ex)
        }
    }

    //endregion

    //region Volume Key Conversion

    /**
     * Will convert all volumes to resources keyed by their serial number.
     *
     * Goes through the [collectionResult] to find all volumes and replace them in their relationships.
     * The internal volume resources are removed afterwards.
     */
    @Throws(ExUnoException::class)
    fun convertVolumeKeys(collectionResult: ExUnoCollectionResult) {

        // Must run after createRelationships, or the volumes have no relationships to carry over
        // to their serial-number keyed replacements.
        collectionResult.getResourcesOfType(VolumeDefinition.definition.type).forEach { resource ->
            ExUnoLogger.trace("Creating final volume resource with serial number key from internal volume resource with id: ", resource.uniqueId)

            val serialNumber = resource.getMetricStringValue(SERIAL_NUMBER_METRIC_TYPE)

            if (serialNumber == null) {
                ExUnoLogger.warn(
                    "No metric ",
                    SERIAL_NUMBER_METRIC_TYPE,
                    " found on internal resource with id ",
                    resource.uniqueId,
                    "; cannot create final resource. Skipping this resource."
                )
            }
            else {
                // Create the metric that is going to be our key for the new resource type
                val serialNumberKey = VolumeDefinition.definition.toMetric("serial", serialNumber)

                // The rebuilt resource keeps the old name but is keyed by the serial number,
                // carrying over every non-key metric and event so the swap loses no collected
                // data.
                val newVolume = VolumeDefinition.definition.toResource(resource.name, serialNumberKey)
                    .withMetrics(resource.nonKeys)
                    .withEvents(resource.events)

                collectionResult.addResource(newVolume)

                // Go through the associated relationships and replace the old resource with the new ones
                collectionResult.addRelationships(collectionResult.getRelationships(resource.uniqueId).map { relationship ->
                    if (relationship.resourceOneId == resource.uniqueId) {
                        // Each relationship is rebuilt on the same side it held before, keeping
                        // its type and both roles, with the new volume in place of the old one.
                        ExUnoRelationship(
                            relationship.type,
                            newVolume,
                            relationship.resourceOneRole,
                            collectionResult.getResourceById(relationship.resourceTwoId),
                            relationship.resourceTwoRole
                        )
                    }
                    else {
                        ExUnoRelationship(
                            relationship.type,
                            collectionResult.getResourceById(relationship.resourceOneId),
                            relationship.resourceOneRole,
                            newVolume,
                            relationship.resourceTwoRole
                        )
                    }
                })
            }

            // Remove the old resource
            collectionResult.removeResource(resource.uniqueId)
        }
    }

    //endregion
}
