// Stand-in for the monitoring framework's connection form definitions (com.garterel.exuno.definition):
// the parameters a plug-in declares, and the checking of a filled-in form against them.
package com.garterel.exuno.definition

import com.garterel.exuno.request.ConnectionInfo
import com.garterel.exuno.result.ExUnoTestConnectionResult
import com.garterel.exuno.result.ExUnoTestResult
import com.garterel.exuno.result.ITestConnectionResult
import java.net.Inet6Address
import java.net.InetAddress

open class ParameterDefinition(val key: String, val label: String) {
    var required = true
        private set
    var default: Any? = null
        private set
    var description: String? = null
        private set
    var sensitive = false
        private set
    var hidden = false
        private set
    var group: GroupDefinition? = null
        internal set

    open fun asOptionalWithDefault(default: Any): ParameterDefinition = apply {
        required = false
        this.default = default
    }

    fun asSensitive() = apply { sensitive = true }
    fun asHidden() = apply { hidden = true }
    fun withDescription(description: String) = apply { this.description = description }

    /**
     * Why [value] is not acceptable, or null when it is.
     */
    open fun check(value: String): String? = null
}

class HostnameParameterDefinition(key: String, label: String) : ParameterDefinition(key, label) {
    private val forms = mutableMapOf<String, (String) -> Boolean>()

    fun acceptFqdn() = apply { forms["a fully qualified domain name"] = { it.length <= 253 && fqdn.matches(it) } }
    fun acceptShortName() = apply { forms["a short host name"] = { shortName.matches(it) } }
    fun acceptIpv4() = apply { forms["an IPv4 address"] = { ipv4.matches(it) } }
    fun acceptIpv6() = apply { forms["an IPv6 address"] = ::isIpv6 }

    override fun check(value: String) =
        if (forms.values.any { it(value) }) null else "must be ${forms.keys.joinToString(" or ")}"

    private fun isIpv6(value: String) = value.contains(':') && value.matches(Regex("[0-9A-Fa-f:.]+")) &&
            runCatching { InetAddress.getByName(value) is Inet6Address }.getOrDefault(false)

    private companion object {
        const val LABEL = "[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?"
        val shortName = Regex(LABEL)
        val fqdn = Regex("($LABEL\\.)+[A-Za-z0-9-]*[A-Za-z][A-Za-z0-9-]*\\.?")
        val ipv4 = Regex("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)")
    }
}

class PortParameterDefinition(key: String, label: String) : ParameterDefinition(key, label) {
    override fun check(value: String) =
        if (value.toIntOrNull() in 1..65535) null else "must be a port number from 1 to 65535"
}

class EnumParameterDefinition(key: String, label: String) : ParameterDefinition(key, label) {
    /** The offered values, each with its label and description. */
    val validValues = linkedMapOf<String, Pair<String, String>>()

    fun withValidValue(value: String, label: String, description: String) = apply { validValues[value] = label to description }

    override fun check(value: String) =
        if (value in validValues) null else "must be one of: ${validValues.keys.joinToString(", ")}"
}

class BoundedIntegerParameterDefinition(key: String, label: String) : ParameterDefinition(key, label) {
    var min: Int? = null
        private set
    var max: Int? = null
        private set

    override fun asOptionalWithDefault(default: Any) = apply { super.asOptionalWithDefault(default) }
    fun withMin(min: Int) = apply { this.min = min }
    fun withMax(max: Int) = apply { this.max = max }

    override fun check(value: String): String? {
        val number = value.toIntOrNull() ?: return "must be a whole number"
        return when {
            min != null && number < min!! -> "must be at least $min"
            max != null && number > max!! -> "must be at most $max"
            else -> null
        }
    }
}

class GroupDefinition(val key: String, val label: String) {
    val parameters = mutableListOf<ParameterDefinition>()
    var credentialSet = false
        private set
    var advanced = false
        private set

    fun asCredentialSet() = apply { credentialSet = true }
    fun asAdvanced() = apply { advanced = true }
    fun with(parameter: ParameterDefinition) = apply {
        parameter.group = this
        parameters += parameter
    }
}

interface IConnectionInfoDefinition {
    /** Every parameter of the form, grouped ones included, in declaration order. */
    val parameters: List<ParameterDefinition>

    fun validate(connectionInfo: ConnectionInfo): ITestConnectionResult
}

class ConnectionInfoDefinition : IConnectionInfoDefinition {
    override val parameters = mutableListOf<ParameterDefinition>()

    fun with(parameter: ParameterDefinition) = apply { parameters += parameter }
    fun with(group: GroupDefinition) = apply { parameters += group.parameters }

    /**
     * One result per parameter: a required one must be present and not blank, and a given value must
     * take the parameter's form.
     */
    override fun validate(connectionInfo: ConnectionInfo): ITestConnectionResult {
        val results = parameters.map { parameter ->
            val value = connectionInfo.values[parameter.key]
            val problem = if (value.isNullOrBlank()) "is required".takeIf { parameter.required } else parameter.check(value)
            ExUnoTestResult(parameter.key, parameter.label, problem == null, problem?.let { "${parameter.label} (${parameter.key}) $it." })
        }
        return ExUnoTestConnectionResult().apply { addCriticalResults(results) }
    }
}
