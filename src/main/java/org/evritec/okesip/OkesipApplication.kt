package org.evritec.okesip

import com.rabbitmq.client.CancelCallback
import com.rabbitmq.client.Channel
import com.rabbitmq.client.Connection
import com.rabbitmq.client.ConnectionFactory
import com.rabbitmq.client.DeliverCallback
import org.json.JSONException
import org.json.JSONObject
import org.evritec.okesip.listener.DeliveryListenerRaw
import org.evritec.okesip.listener.PublishListener

/**
 * The broker layer under OkesipConnection: one AMQP connection and one channel.
 */
class OkesipApplication {
    private var connection: Connection? = null
    private var channel: Channel? = null

    fun connect(connectionName: String?, exchangeName: String?, queueName: String?, url: String?, routingKey: String?, clear: Boolean, type: String?) {
        val factory = ConnectionFactory()
        factory.setUri(url)
        connection = factory.newConnection(connectionName)
        val channel = connection!!.createChannel()
        this.channel = channel

        if (exchangeName != null) {
            channel.exchangeDeclare(exchangeName, type)
        }
        if (queueName != null) {
            // An auto-deleted queue goes away with its last consumer.
            channel.queueDeclare(queueName, false, false, clear, null)
            if (exchangeName != null) {
                channel.queueBind(queueName, exchangeName, routingKey)
            }
        }
    }

    fun isConnected(): Boolean {
        return channel?.isOpen == true
    }

    fun subscribe(queueName: String, listener: DeliveryListenerRaw) {
        openChannel().basicConsume(queueName, true, DeliverCallback { _, delivery ->
            val text = String(delivery.body, Charsets.UTF_8)
            val json = try {
                JSONObject(text)
            } catch (e: JSONException) {
                println("Dropped a message that is no JSON object -> $text")
                return@DeliverCallback
            }
            listener.onRawJson(json)
        }, CancelCallback { })
    }

    fun publish(routingKey: String?, exchangeName: String?, jsonData: JSONObject?, senderId: String?, listener: PublishListener) {
        send(exchangeName, routingKey, jsonData, senderId, "message", listener)
    }

    fun publishTo(queueName: String?, jsonData: JSONObject?, senderId: String?, type: String, listener: PublishListener) {
        // The default exchange routes straight to the queue of that name.
        send("", queueName, jsonData, senderId, type, listener)
    }

    private fun send(exchangeName: String?, routingKey: String?, jsonData: JSONObject?, senderId: String?, type: String, listener: PublishListener) {
        try {
            val message = JSONObject().put("sender_id", senderId).put("body", jsonData).put("type", type)
            openChannel().basicPublish(exchangeName, routingKey, null, message.toString().toByteArray(Charsets.UTF_8))
        } catch (fail: Throwable) {
            println("publish fail -> ${fail.localizedMessage}")
            listener.onFailed(fail.localizedMessage ?: fail.toString())
            return
        }
        listener.onSuccess()
    }

    private fun openChannel(): Channel {
        return channel?.takeIf { it.isOpen } ?: throw ClosedConnectionThrowable()
    }

    fun disconnect() {
        // Closing the connection closes its channel too.
        connection?.takeIf { it.isOpen }?.close()
    }
}
