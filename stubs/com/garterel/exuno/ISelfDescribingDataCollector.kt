// Stand-in for the monitoring framework's plug-in contract (com.garterel.exuno): what the framework asks
// of a data collector it loads.
package com.garterel.exuno

import com.garterel.exuno.definition.ICollectionResultDefinition
import com.garterel.exuno.definition.IConnectionInfoDefinition
import com.garterel.exuno.definition.ITestConnectionResultDefinition
import com.garterel.exuno.request.ConnectionInfo
import com.garterel.exuno.result.ICollectionResult
import com.garterel.exuno.result.ITestConnectionResult

interface ISelfDescribingDataCollector {
    fun getEndpointDescription(): String
    fun getCollectorType(): String
    fun getCollectorDescription(): String
    fun getCollectorLabel(): String
    fun getCollectorVersion(): String
    fun describeTestConnectionResult(): ITestConnectionResultDefinition
    fun describeCollectionResult(): ICollectionResultDefinition
    fun describeConnectionInfo(): IConnectionInfoDefinition
    fun validateConnectionInfo(connectionInfo: ConnectionInfo): ITestConnectionResult
    fun testConnection(connectionInfo: ConnectionInfo): ITestConnectionResult
    fun collect(connectionInfo: ConnectionInfo): ICollectionResult
}
