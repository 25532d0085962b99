// Stand-in for the monitoring framework's result types (com.garterel.exuno.result), which no registry serves.
// ExUnoRelationship.kt in src/main/java belongs to this package and is built around these types.
package com.garterel.exuno.result

/**
 * A metric value on a resource; [doubleValue] is any numeric value as a Double, null otherwise.
 */
interface IMetric {
    val type: String
    val value: Any?
    val stringValue: String
    val doubleValue: Double?
}

class ExUnoMetric(override val type: String, override var value: Any?) : IMetric {
    override val stringValue: String
        get() = value.toString()
    override val doubleValue: Double?
        get() = (value as? Number)?.toDouble()
}

/**
 * Something that happened on a resource: an open alert, for instance.
 */
class ExUnoEvent(val severity: String, val message: String, val startTime: String?)

interface IResource {
    val name: String
    val type: String
    val uniqueId: String
    val keys: List<IMetric>
    val nonKeys: List<IMetric>
    val events: List<ExUnoEvent>

    fun getMetric(type: String): IMetric?
    fun getMetricStringValue(type: String): String? = getMetric(type)?.stringValue
    fun getMetricNumberValue(type: String): Number? = getMetric(type)?.value as? Number
}

/**
 * A resource is identified by its type and key metric values, so two instances built from the same
 * keys are the same resource. Non-key metrics are held by type: adding one replaces its namesake.
 */
class ExUnoResource(override val name: String, override val type: String, override val keys: List<IMetric>) : IResource {
    override val uniqueId: String = type + keys.joinToString(",", "[", "]") { "${it.type}=${it.value}" }
    private val metrics = LinkedHashMap<String, IMetric>()
    private val eventList = mutableListOf<ExUnoEvent>()

    override val nonKeys: List<IMetric>
        get() = metrics.values.toList()
    override val events: List<ExUnoEvent>
        get() = eventList.toList()

    override fun getMetric(type: String): IMetric? = keys.find { it.type == type } ?: metrics[type]

    fun addMetric(metric: IMetric) {
        metrics[metric.type] = metric
    }

    fun addMetrics(metrics: List<IMetric>) = metrics.forEach(::addMetric)
    fun addMetrics(resource: IResource) = addMetrics(resource.nonKeys)
    fun addEvents(events: List<ExUnoEvent>) {
        eventList += events
    }

    fun addEvents(resource: IResource) = addEvents(resource.events)
    fun withMetrics(metrics: List<IMetric>) = apply { addMetrics(metrics) }
    fun withEvents(events: List<ExUnoEvent>) = apply { addEvents(events) }
}

interface ICollectionResult {
    val resources: List<IResource>
    val relationships: List<IRelationship>
}

/**
 * Resources by uniqueId in insertion order, and the relationships between them.
 */
class ExUnoCollectionResult : ICollectionResult {
    private val resourcesById = LinkedHashMap<String, IResource>()
    private val relationshipList = mutableListOf<IRelationship>()

    override val resources: List<IResource>
        get() = resourcesById.values.toList()
    override val relationships: List<IRelationship>
        get() = relationshipList.toList()

    fun addResource(resource: IResource) {
        resourcesById[resource.uniqueId] = resource
    }

    fun hasResource(id: String) = id in resourcesById
    fun getResourceById(id: String): IResource? = resourcesById[id]
    fun getResourcesOfType(type: String): List<IResource> = resourcesById.values.filter { it.type == type }

    /**
     * Removes the resource and every relationship that names it.
     */
    fun removeResource(id: String) {
        resourcesById.remove(id)
        relationshipList.removeAll { it.resourceOneId == id || it.resourceTwoId == id }
    }

    fun addParentChildRelationship(parent: IResource, child: IResource) = addRelationships(listOf(ExUnoRelationship(parent, child)))
    fun addParentChildRelationships(parent: IResource, children: List<IResource>) = children.forEach { addParentChildRelationship(parent, it) }

    /**
     * Relationships are held as [ExUnoRelationship]s, which name the parent first; an equal one is
     * held once.
     */
    fun addRelationships(relationships: List<IRelationship>) = relationships.forEach { relationship ->
        if (relationshipList.none { it == relationship }) relationshipList += ExUnoRelationship(relationship)
    }

    fun addRelationships(other: ExUnoCollectionResult) = addRelationships(other.relationships)

    fun hasRelationship(parentId: String, childId: String) = relationshipList.any {
        it.type == IRelationship.Type.PARENT_CHILD && it.resourceOneId == parentId && it.resourceTwoId == childId
    }

    fun getRelationships(id: String) = relationshipList.filter { it.resourceOneId == id || it.resourceTwoId == id }

    /**
     * The relationships of [id] whose other resource is of [type].
     */
    fun getRelationshipsToType(id: String, type: String) = relationshipList.filter {
        (it.resourceOneId == id && it.resourceTwoType == type) || (it.resourceTwoId == id && it.resourceOneType == type)
    }
}

class ExUnoTestResult(val key: String, val description: String, val passed: Boolean, val message: String? = null)

interface ITestConnectionResult {
    val passed: Boolean
    val results: List<ExUnoTestResult>
}

/**
 * Passes only while every critical result has passed.
 */
class ExUnoTestConnectionResult : ITestConnectionResult {
    private val criticalResults = mutableListOf<ExUnoTestResult>()

    override val passed: Boolean
        get() = criticalResults.all { it.passed }
    override val results: List<ExUnoTestResult>
        get() = criticalResults.toList()

    fun addCriticalResults(results: List<ExUnoTestResult>) {
        criticalResults += results
    }
}
