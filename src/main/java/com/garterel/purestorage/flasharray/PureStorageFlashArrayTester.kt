/*
 * Checks connectivity by opening a session to the array and fetching array properties, then
 * reporting the outcome as critical test results. The Session is managed with use, so it is closed
 * once the run finishes or throws.
 */
package com.garterel.purestorage.flasharray

import com.garterel.exuno.request.ConnectionInfo
import com.garterel.exuno.result.ExUnoTestConnectionResult
import com.garterel.exuno.result.ExUnoTestResult
import com.garterel.exuno.result.ITestConnectionResult
import com.garterel.purestorage.flasharray.client.Client
import com.garterel.vertxuno.Session
import io.vertx.core.Future

object PureStorageFlashArrayTester {

    fun testConnection(connectionInfo: ConnectionInfo): ITestConnectionResult {
        return Session().use { session ->
            val test = ExUnoTestConnectionResult()
            // session.run yields the list produced by the future. The return below is a non-local
            // return from testConnection, which is allowed because use is inline.
            val results = session.run { context ->
                val client = Client(connectionInfo, context)
                client.sessionAndArrayTest()
            }
            test.addCriticalResults(results)
            return test
        }
    }

    fun Client.sessionAndArrayTest(): Future<List<ExUnoTestResult>> {
        // Uses two levels of recovery. If the array request fails, the session still counts as
        // passed and only ARRAY fails. If the startSession future itself fails, a single failed
        // SESSION result is returned and ARRAY is left out. An exception with a null message is
        // reported as "Unknown Failure".
        return startSession { sessionClient ->
            sessionClient.makeGetRequest(Endpoint.ARRAY)
                .map {
                    listOf(
                            TestResultDefinitions.SESSION.toTestResult(true),
                            TestResultDefinitions.ARRAY.toTestResult(true)
                    )
                }
                .otherwise { ex ->
                    listOf(
                            TestResultDefinitions.SESSION.toTestResult(true),
                            TestResultDefinitions.ARRAY.toTestResult(false, ex.message ?: "Unknown Failure")
                    )
                }
        }.otherwise { ex ->
            listOf(
                    TestResultDefinitions.SESSION.toTestResult(false, ex.message ?: "Unknown Failure")
            )
        }
    }
}
