// Stand-in for the monitoring framework's host (not rebuilt): one short main that does the framework's
// part. It fills each optional connection parameter's declared default, as the framework would, calls the
// collector for one action and prints what comes back.
// Run: ExampleHostKt describe | validate | test | collect [key=value ...]
package standin

import com.garterel.exuno.ISelfDescribingDataCollector
import com.garterel.exuno.common.ExUnoException
import com.garterel.exuno.definition.EnumParameterDefinition
import com.garterel.exuno.request.ConnectionInfo
import com.garterel.exuno.result.ICollectionResult
import com.garterel.exuno.result.ITestConnectionResult
import com.garterel.purestorage.flasharray.PureStorageFlashArrayDataCollector
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val collector: ISelfDescribingDataCollector = PureStorageFlashArrayDataCollector()
    val defaults = collector.describeConnectionInfo().parameters
        .filter { it.default != null }
        .associate { it.key to it.default.toString() }
    val settings = args.drop(1).associate { it.substringBefore('=') to it.substringAfter('=', "") }
    val connectionInfo = ConnectionInfo(defaults + settings)
    try {
        when (args.firstOrNull()) {
            "describe" -> describe(collector)
            "validate" -> printTest("Validation", collector.validateConnectionInfo(connectionInfo))
            "test" -> printTest("Connection test", collector.testConnection(connectionInfo))
            "collect" -> printCollection(collector.collect(connectionInfo))
            else -> {
                System.err.println("usage: ExampleHostKt describe | validate | test | collect [key=value ...]")
                exitProcess(2)
            }
        }
    } catch (e: ExUnoException) {
        println("Failed: ${e.message}")
        exitProcess(1)
    }
}

private fun describe(collector: ISelfDescribingDataCollector) {
    println("${collector.getCollectorLabel()} (${collector.getCollectorType()}) version ${collector.getCollectorVersion()}")
    println("  ${collector.getCollectorDescription()}")
    println("  ${collector.getEndpointDescription()}")
    println("Connection parameters:")
    collector.describeConnectionInfo().parameters.forEach { p ->
        val traits = listOfNotNull(
            if (p.required) "required" else "default ${p.default}",
            p.group?.let { g -> "group ${g.label}" + (if (g.credentialSet) ", credentials" else "") + (if (g.advanced) ", advanced" else "") },
            "sensitive".takeIf { p.sensitive },
            "hidden".takeIf { p.hidden },
            (p as? EnumParameterDefinition)?.let { "one of: ${it.validValues.keys.joinToString(", ")}" })
        println("  ${p.key} (${p.label}): ${traits.joinToString("; ")}")
    }
    println("Test checks:")
    collector.describeTestConnectionResult().testResultDefinitions.forEach { println("  ${it.key}: ${it.description}") }
    val collection = collector.describeCollectionResult()
    println("Resource types:")
    collection.resourceDefinitions.forEach { println("  ${it.type} (${it.typeLabel}): ${it.metricDefinitions.size} metrics") }
    println("Relationships:")
    collection.relationshipDefinitions.forEach { println("  ${it.parentType} -> ${it.childType}") }
}

private fun printTest(title: String, result: ITestConnectionResult) {
    println("$title: ${if (result.passed) "PASSED" else "FAILED"}")
    result.results.forEach { println("  ${if (it.passed) "pass" else "FAIL"} ${it.key}: ${it.message ?: it.description}") }
}

private fun printCollection(result: ICollectionResult) {
    println("Resources (${result.resources.size}):")
    result.resources.forEach { resource ->
        println("  ${resource.type} \"${resource.name}\" ${resource.keys.joinToString { "${it.type}=${it.value}" }}")
        resource.nonKeys.forEach { println("    ${it.type} = ${it.value}") }
        resource.events.forEach { println("    event [${it.severity}] ${it.message} (opened ${it.startTime})") }
    }
    println("Relationships (${result.relationships.size}):")
    result.relationships.forEach { println("  ${it.resourceOneId} -> ${it.resourceTwoId}") }
}
