/*
 * Identifiers and descriptions for the two connection checks. The tester builds its results from
 * these same objects, and the collector declares them.
 */
package com.garterel.purestorage.flasharray

import com.garterel.exuno.definition.TestResultDefinition

object TestResultDefinitions {

    val SESSION = TestResultDefinition(
            "session",
            "Can connect to the Pure Storage API and create a session")
    val ARRAY = TestResultDefinition(
                    "array",
                    "Array properties can be retrieved")
}
