/*
 * Holds a fixed id with a mutable, nullable exchange name, sender id and JSON payload.
 */
package org.evritec.okesip.event

import org.json.JSONObject

class PublishEvent(
    val id: String,
    var exchangeName: String?,
    var senderId: String?,
    var jsonData: JSONObject?
)
