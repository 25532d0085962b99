/*
 * Builds the schema of settings needed to reach a FlashArray: a host, a credentials group and an
 * advanced group of optional tuning values. Keys come from PureStorageFlashArrayConstants, so code
 * that writes and code that reads these settings agree on names. The data collector returns this
 * schema from describeConnectionInfo and validates incoming connection info against it.
 */
package com.garterel.purestorage.flasharray

import com.garterel.exuno.definition.BoundedIntegerParameterDefinition
import com.garterel.exuno.definition.ConnectionInfoDefinition
import com.garterel.exuno.definition.EnumParameterDefinition
import com.garterel.exuno.definition.GroupDefinition
import com.garterel.exuno.definition.HostnameParameterDefinition
import com.garterel.exuno.definition.IConnectionInfoDefinition
import com.garterel.exuno.definition.ParameterDefinition
import com.garterel.exuno.definition.PortParameterDefinition
import com.garterel.purestorage.flasharray.PureStorageFlashArrayConstants.API_VERSION
import com.garterel.purestorage.flasharray.PureStorageFlashArrayConstants.DEFAULT_API_VERSION
import com.garterel.purestorage.flasharray.PureStorageFlashArrayConstants.DEFAULT_MINIMUM_API_VERSION
import com.garterel.purestorage.flasharray.PureStorageFlashArrayConstants.HOST
import com.garterel.purestorage.flasharray.PureStorageFlashArrayConstants.MAX_SIMULTANEOUS_REQUESTS
import com.garterel.purestorage.flasharray.PureStorageFlashArrayConstants.MAX_SIMULTANEOUS_REQUESTS_LABEL
import com.garterel.purestorage.flasharray.PureStorageFlashArrayConstants.MINIMUM_API_VERSION
import com.garterel.purestorage.flasharray.PureStorageFlashArrayConstants.PASSWORD
import com.garterel.purestorage.flasharray.PureStorageFlashArrayConstants.PORT
import com.garterel.purestorage.flasharray.PureStorageFlashArrayConstants.SSL_CONFIG
import com.garterel.purestorage.flasharray.PureStorageFlashArrayConstants.USERNAME

class PureStorageFlashArrayConnectionInfoDefinition {

    companion object {
        /**
         * The custom getter builds a new ConnectionInfoDefinition tree on every access, so there
         * is no single shared instance.
         */
        val connectionInfoDefinition: IConnectionInfoDefinition
            get() = ConnectionInfoDefinition()
                .with(HostnameParameterDefinition(HOST, "Host")
                        .acceptFqdn()
                        .acceptShortName()
                        .acceptIpv4()
                        .acceptIpv6())
                .with(GroupDefinition("credentials", "Credentials")
                    .asCredentialSet()
                    .with(ParameterDefinition(USERNAME, "Username"))
                    .with(ParameterDefinition(PASSWORD, "Password")
                        .asSensitive()))
                .with(GroupDefinition("advanced", "Advanced")
                    .asAdvanced()
                    .with(PortParameterDefinition(PORT, "Port")
                        .asOptionalWithDefault(443))
                    .with(EnumParameterDefinition(SSL_CONFIG, "SSL Configuration")
                            .withValidValue("Verify",
                                "Verify",
                                "Uses SSL to connect to the given target system and will verify the server certificate against the root certificates in the active Truststore.")
                            .withValidValue("No Verify",
                                "No Verify",
                                "Uses SSL to connect to the given target system but will not verify the server certificate against the root certificates in the active Truststore.")
                            .asOptionalWithDefault("Verify"))
                    .with(BoundedIntegerParameterDefinition(MAX_SIMULTANEOUS_REQUESTS, MAX_SIMULTANEOUS_REQUESTS_LABEL)
                        .asOptionalWithDefault(4)
                        .withMin(0)
                        .withDescription("Set the maximum simultaneous requests to the Pure Storage API."))
                    .with(BoundedIntegerParameterDefinition("connection_timeout", "Connection Timeout")
                            .asOptionalWithDefault(30)
                            .withMin(10)
                            .withMax(600)
                            .withDescription("Request timeout in seconds."))
                    .with(ParameterDefinition(API_VERSION, "API Version")
                            .asOptionalWithDefault(DEFAULT_API_VERSION.toString())
                            .asHidden())
                    .with(ParameterDefinition(MINIMUM_API_VERSION, "Minimum API Version")
                            .asOptionalWithDefault(DEFAULT_MINIMUM_API_VERSION.toString())
                            .asHidden())
                )

    }
}
