/*
 * Builds AMQP connections on top of OkesipApplication and routes publish requests and deliveries
 * through Broadcast. Builder collects the server, credentials, vhost, exchange and routing
 * settings and turns them into a URL. Each OkesipConnection owns its own OkesipApplication, and
 * connect opens it on an IO coroutine while reporting numeric states to a ConnectionListener.
 * Publishing is started by posting a PublishEvent under "event" or a PublishSingleEvent under
 * "single_event", and the outcome is posted back under the event's id. The only state shared
 * across instances is the companion's newest reference.
 */
package org.evritec.okesip

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject
import org.evritec.okesip.event.PublishEvent
import org.evritec.okesip.event.PublishSingleEvent
import org.evritec.okesip.listener.ConnectionListener
import org.evritec.okesip.listener.DeliveryListener
import org.evritec.okesip.listener.DeliveryListenerRaw
import org.evritec.okesip.listener.PublishListener

/**
 * The builder is kept by reference, so later changes to its routingKey or exchangeName also affect
 * later connect and publish calls.
 */
class OkesipConnection private constructor(var builder: Builder) {
    private val okesip = OkesipApplication()

    init {
        // Every instance adds its own observer, but only the connection built last publishes an
        // "event" or "single_event" posted, so each is published once.
        newest = this
        Broadcast.with(GlobalScope).observer<Any> { key, data ->
            if (newest === this) when (key) {
                "event" -> {
                    // Anything other than a PublishEvent posted under "event" fails this cast with
                    // a ClassCastException.
                    data as PublishEvent

                    publishEvent(data, object: PublishListener {
                        override fun onFailed(message: String) {
                            // The result goes back under the event's own id, so whoever posted the
                            // event can watch for its outcome, such as "failed : timeout" or
                            // "success".
                            Broadcast.with(GlobalScope).post(data.id, "failed : $message")
                        }

                        override fun onSuccess() {
                            Broadcast.with(GlobalScope).post(data.id, "success")
                        }

                    })
                }
                "single_event" -> {
                    data as PublishSingleEvent

                    println("is connected => ${isConnected()}")
                    publishSingleEvent(data, object: PublishListener {
                        override fun onFailed(message: String) {
                            Broadcast.with(GlobalScope).post(data.id, "failed : $message")
                        }


                        override fun onSuccess() {
                            Broadcast.with(GlobalScope).post(data.id, "success")
                        }
                    })
                }
            }
        }
    }

    fun connect(queueName: String?, type: String?, connectionListener: ConnectionListener) {
        val exName = builder.exchangeName
        println("connect: -> $exName")
        // 1000 is reported on the caller's thread before the coroutine starts. After that comes
        // either 1001 on success or 1002 on failure.
        connectionListener.onConnectionState(1000)

        CoroutineScope(Dispatchers.IO).launch {
            try {
                okesip.connect(builder.connectionName, exName, queueName, builder.url, builder.routingKey, builder.clear, type)
                // onConnected and the later state callback run on an IO dispatcher thread, not on
                // the caller's thread.
                connectionListener.onConnected()
                connectionListener.onConnectionState(1001)
            } catch (fail: Throwable) {
                println("connect fail -> ${fail.localizedMessage}")
                connectionListener.onConnectionState(1002)
                fail.printStackTrace()
            } catch (e: Exception) {
                println("connect fail exception -> ${e.localizedMessage}")
                connectionListener.onConnectionState(1002)
                e.printStackTrace()
            }
        }
    }

    fun isConnected(): Boolean {
        return okesip.isConnected()
    }

    fun subscribe(queueName: String?, listener: DeliveryListener) {
        // A random UUID makes the key unique, so each subscribe call gets its own observer.
        val senderKey = "json_sender " + UUID.randomUUID()
        Broadcast.with(GlobalScope).observer<Any> { key, dt ->
            if (key == senderKey) {
                val obj = dt as JSONObject
                try {
                    val senderId = obj.getString("sender_id")
                    val data = obj.getJSONObject("body")
                    val type = obj.getString("type")

                    // If type is "message", the delivery goes to onDelivery. Any other type value
                    // goes to onReach, and the type is passed along.
                    if (type == "message") {
                        listener.onDelivery(senderId, data)
                    } else {
                        listener.onReach(senderId, data, type)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    println("Failed parsing json -> ${e.localizedMessage}")
                }
            }
        }

        // A null queueName throws NullPointerException here, after the observer above has already
        // been registered.
        okesip.subscribe(queueName!!, object: DeliveryListenerRaw {
            override fun onRawJson(jsonObject: JSONObject) {
                // Raw JSON is relayed through Broadcast and parsed by the observer above. Only
                // posts under this subscription's own key reach it.
                Broadcast.with(GlobalScope).post(senderKey, jsonObject)
            }
        })
    }

    /**
     * Uses the event's own exchange name but the builder's routing key. The call returns at once,
     * and the result arrives only through the listener.
     */
    private fun publishEvent(data: PublishEvent, listener: PublishListener) {
        val exName = data.exchangeName

        CoroutineScope(Dispatchers.IO).launch {
            okesip.publish(builder.routingKey, exName, data.jsonData, data.senderId, listener)
        }
    }

    /**
     * Sends straight to the event's named queue with its type and does not use the builder's
     * exchange or routing key.
     */
    private fun publishSingleEvent(data: PublishSingleEvent, listener: PublishListener) {
        CoroutineScope(Dispatchers.IO).launch {
            okesip.publishTo(data.queueName, data.jsonData, data.senderId, data.type, listener)
        }
    }

    /**
     * Unlike connect, this runs on the caller's thread.
     */
    fun disconnect() {
        okesip.disconnect()
    }

    /**
     * Each setter returns this for chaining. OkesipConnection reads the internal fields and
     * routingKey directly.
     */
    class Builder {
        private var server: String? = null
        private var username: String? = null
        private var password: String? = null
        private var vhost: String? = null
        internal var connectionName: String? = null
        internal var exchangeName: String? = null

        var routingKey: String? = null
        internal var clear: Boolean = false

        internal var url: String? = null

        fun setServer(server: String?): Builder {
            this.server = server
            return this
        }

        fun setUsername(username: String?): Builder {
            this.username = username
            return this
        }

        fun setPassword(password: String?): Builder {
            this.password = password
            return this
        }

        fun setVhost(vhost: String?): Builder {
            this.vhost = vhost
            return this
        }

        fun setConnectionName(connectionName: String?): Builder {
            this.connectionName = connectionName
            return this
        }

        fun setExchangeName(exchangeName: String?): Builder {
            this.exchangeName = exchangeName
            return this
        }

        fun setRoutingKey_2(routingKey: String?): Builder {
            this.routingKey = routingKey
            return this
        }

        fun setAutoClearQueue(clear: Boolean): Builder {
            this.clear = clear
            return this
        }

        fun build(): OkesipConnection {
            this.url = "amqp://${encode(username)}:${encode(password)}@$server/$vhost"
            return OkesipConnection(this)
        }

        /**
         * The server, username, password and vhost fields are ignored here, and the url is used
         * exactly as given.
         */
        fun buildWithUrl(url: String): OkesipConnection {
            this.url = url
            return OkesipConnection(this)
        }

        // Escapes reserved characters in the username and password; the vhost goes in as given.
        private fun encode(part: String?) = URLEncoder.encode("$part", "UTF-8").replace("+", "%20")
    }

    companion object {
        @Volatile private var newest: OkesipConnection? = null
    }
}
