/*
 * Two callbacks that receive a nullable sender id and JSON object, and onReach also receives an
 * optional extra string.
 */
package org.evritec.okesip.listener

import org.json.JSONObject

interface DeliveryListener {
    fun onDelivery(senderId: String?, jsonObject: JSONObject?)
    fun onReach(senderId: String?, jsonObject: JSONObject?, additional: String?)
}
