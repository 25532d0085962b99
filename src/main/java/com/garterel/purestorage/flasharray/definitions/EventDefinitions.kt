package com.garterel.purestorage.flasharray.definitions

import com.garterel.exuno.result.ExUnoEvent
import io.vertx.core.json.JsonObject

/**
 * Turns an open message of the array (a row of /message?open=true) into an event on the array.
 */
object EventDefinitions {

    /**
     * The severity is the message's current severity; the text names the component, the event and
     * its details, as far as the message has them.
     */
    fun getEvent(message: JsonObject): ExUnoEvent = ExUnoEvent(
            message.getString("current_severity") ?: "info",
            listOfNotNull(message.getString("component_name"), message.getString("event"), message.getString("details"))
                    .filter { it.isNotBlank() }
                    .joinToString(": "),
            message.getString("opened"))
}
