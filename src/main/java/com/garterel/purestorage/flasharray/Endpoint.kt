/*
 * Pairs each relative API path, without host or version, with a readable name for the kind of
 * object it serves, such as a host group.
 */
package com.garterel.purestorage.flasharray

enum class Endpoint(val uri: String, val label: String) {
    VERSIONS("/api_version", "version"),
    TOKEN("/auth/apitoken", "token"),
    SESSION("/auth/session", "session"),
    ARRAY("/array", "array"),
    VOLUME("/volume", "volume"),
    HOST("/host", "host"),
    PROTECTION_GROUP("/pgroup", "protection group"),
    HOST_GROUP("/hgroup", "host group"),
    MESSAGES("/message", "message"),
    VOLUME_GROUP("/vgroup","volume group")
}
