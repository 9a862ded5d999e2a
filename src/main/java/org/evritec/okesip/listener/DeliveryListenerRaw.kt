/*
 * A single callback that is handed a non-null JSON object as is.
 */
package org.evritec.okesip.listener

import org.json.JSONObject

interface DeliveryListenerRaw {
    fun onRawJson(jsonObject: JSONObject)
}
