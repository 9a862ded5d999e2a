/*
 * Callbacks for a connection being established and for state changes reported as integer codes.
 */
package org.evritec.okesip.listener

interface ConnectionListener {
    fun onConnected()
    fun onConnectionState(state: Int)
}
