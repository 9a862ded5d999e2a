/*
 * Holds a mutable id, a nullable queue name, sender id and JSON payload, and a required type
 * string.
 */
package org.evritec.okesip.event

import org.json.JSONObject

class PublishSingleEvent(
    var id: String,
    var queueName: String?,
    var senderId: String?,
    var jsonData: JSONObject?,
    var type: String
)
