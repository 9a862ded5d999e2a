/*
 * Reports a publish outcome: success carries no data, and failure carries a non-null message.
 */
package org.evritec.okesip.listener

interface PublishListener {
    fun onSuccess()
    fun onFailed(message: String)
}
