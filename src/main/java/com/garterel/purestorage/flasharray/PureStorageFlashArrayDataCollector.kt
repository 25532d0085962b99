/*
 * Entry point that describes a FlashArray collector: fixed metadata strings, the shape of test and
 * collection results, and the connection settings schema. The real work is handed off: validation
 * goes to the connection info definition, connection tests to PureStorageFlashArrayTester and
 * collection to PureStorageFlashArrayCollector. The test result definitions declared here are the
 * same SESSION and ARRAY objects the tester turns into results, so declared and reported checks
 * line up.
 */
package com.garterel.purestorage.flasharray

import com.garterel.exuno.ISelfDescribingDataCollector
import com.garterel.exuno.common.ExUnoException
import com.garterel.exuno.definition.CollectionResultDefinition
import com.garterel.exuno.definition.ICollectionResultDefinition
import com.garterel.exuno.definition.IConnectionInfoDefinition
import com.garterel.exuno.definition.ITestConnectionResultDefinition
import com.garterel.exuno.definition.RelationshipDefinition
import com.garterel.exuno.definition.TestConnectionResultDefinition
import com.garterel.exuno.request.ConnectionInfo
import com.garterel.exuno.result.ICollectionResult
import com.garterel.exuno.result.ITestConnectionResult
import com.garterel.purestorage.flasharray.definitions.ArrayDefinition
import com.garterel.purestorage.flasharray.definitions.HostDefinition
import com.garterel.purestorage.flasharray.definitions.HostGroupDefinition
import com.garterel.purestorage.flasharray.definitions.ProtectionGroupDefinition
import com.garterel.purestorage.flasharray.definitions.VolumeDefinition
import com.garterel.purestorage.flasharray.definitions.VolumeGroupDefinition

class PureStorageFlashArrayDataCollector : ISelfDescribingDataCollector {

    override fun getEndpointDescription(): String = "A storage solution based on all-flash storage instead of spinning disks."
    override fun getCollectorType(): String = "purestorage_flasharray"
    override fun getCollectorDescription(): String = "VMware Data Collector for Pure Storage FlashArray"
    override fun getCollectorLabel(): String = "Pure Storage FlashArray Data Provider"
    override fun getCollectorVersion(): String = "1.0.5"

    override fun describeTestConnectionResult(): ITestConnectionResultDefinition {
        return TestConnectionResultDefinition()
                .with(TestResultDefinitions.SESSION)
                .with(TestResultDefinitions.ARRAY)
    }

    /**
     * Declares six resource definitions and twelve relationships, each a pair of type names. Array
     * is paired with each of the other five types. Host_group and protection_group are each paired
     * with host and volume, protection_group is also paired with host_group, and volume_group is
     * paired with volume.
     */
    override fun describeCollectionResult(): ICollectionResultDefinition {
        return CollectionResultDefinition()
                .withResourceDefinitions(ArrayDefinition.definition,
                                         VolumeDefinition.definition,
                                         VolumeGroupDefinition.definition,
                                         HostDefinition.definition,
                                         HostGroupDefinition.definition,
                                         ProtectionGroupDefinition.definition)
                        .withRelationshipDefinitions(
                                RelationshipDefinition("array", "volume"),
                                RelationshipDefinition("array", "host"),
                                RelationshipDefinition("array", "host_group"),
                                RelationshipDefinition("array", "protection_group"),
                                RelationshipDefinition("array", "volume_group"),
                                RelationshipDefinition("host", "volume"),
                                RelationshipDefinition("host_group", "host"),
                                RelationshipDefinition("host_group", "volume"),
                                RelationshipDefinition("protection_group", "host"),
                                RelationshipDefinition("protection_group", "host_group"),
                                RelationshipDefinition("protection_group", "volume"),
                                RelationshipDefinition("volume_group", "volume"))
    }

    /**
     * Returns a freshly built definition on every call, because the companion property has a
     * getter rather than a stored value.
     */
    override fun describeConnectionInfo(): IConnectionInfoDefinition {
        return PureStorageFlashArrayConnectionInfoDefinition.connectionInfoDefinition
    }

    /**
     * Checks the supplied values only against the declared schema, building a new definition for
     * each call.
     */
    override fun validateConnectionInfo(connectionInfo: ConnectionInfo): ITestConnectionResult {
        return this.describeConnectionInfo().validate(connectionInfo)
    }

    /**
     * Unlike validateConnectionInfo, this goes through the tester, which opens a session and
     * issues a request to the array.
     */
    override fun testConnection(connectionInfo: ConnectionInfo): ITestConnectionResult {
        return PureStorageFlashArrayTester.testConnection(connectionInfo)
    }

    @Throws(ExUnoException::class)
    override fun collect(connectionInfo: ConnectionInfo): ICollectionResult {
        return PureStorageFlashArrayCollector.collect(connectionInfo)
    }
}
