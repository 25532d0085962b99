/*
 * Holds the parameter keys and default API versions shared by the connection info definition and
 * the code that reads connection settings. Changing a key string renames the stored setting for
 * both sides.
 */
package com.garterel.purestorage.flasharray

import com.garterel.purestorage.flasharray.common.Version

object PureStorageFlashArrayConstants {

    const val HOST = "host"
    const val PORT = "port"
    const val USERNAME = "username"
    const val PASSWORD = "password"
    const val SSL_CONFIG = "ssl_config"
    const val API_VERSION = "api_version"
    const val MINIMUM_API_VERSION = "minimum_api_version"
    const val MAX_SIMULTANEOUS_REQUESTS = "max_simultaneous_requests"
    const val MAX_SIMULTANEOUS_REQUESTS_LABEL = "Max Simultaneous Requests"

    val DEFAULT_API_VERSION = Version(1, 13)
    val DEFAULT_MINIMUM_API_VERSION = Version(1, 10)

}
