package org.evritec.okesip

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.GlobalScope
import org.json.JSONObject
import org.evritec.okesip.event.PublishEvent
import org.evritec.okesip.event.PublishSingleEvent
import org.evritec.okesip.listener.ConnectionListener
import org.evritec.okesip.listener.DeliveryListener

/**
 * The README's example: a user's code that connects, subscribes, publishes and disconnects.
 * Arguments: server, username, password, vhost (default: the local broker as guest).
 */
fun main(args: Array<String>) {
    val connection = OkesipConnection.Builder()
        .setServer(args.getOrElse(0) { "localhost" })
        .setUsername(args.getOrElse(1) { "guest" })
        .setPassword(args.getOrElse(2) { "guest" })
        .setVhost(args.getOrElse(3) { "%2F" })
        .setConnectionName("example")
        .setExchangeName("example_exchange")
        .setRoutingKey_2("example_key")
        .setAutoClearQueue(true)
        .build()

    val connected = CountDownLatch(1)
    connection.connect("example_queue", "direct", object : ConnectionListener {
        override fun onConnected() {
            println("onConnected")
            connected.countDown()
        }

        override fun onConnectionState(state: Int) {
            println("state -> $state")
        }
    })
    check(connected.await(10, TimeUnit.SECONDS)) { "not connected" }

    val received = CountDownLatch(4)
    connection.subscribe("example_queue", object : DeliveryListener {
        override fun onDelivery(senderId: String?, jsonObject: JSONObject?) {
            println("onDelivery -> $senderId $jsonObject")
            received.countDown()
        }

        override fun onReach(senderId: String?, jsonObject: JSONObject?, additional: String?) {
            println("onReach -> $senderId $jsonObject $additional")
            received.countDown()
        }
    })
    Broadcast.with(GlobalScope).observer<Any> { key, data ->
        if (key == "example_event" || key == "example_single_event") {
            println("reply $key -> $data")
            received.countDown()
        }
    }

    Broadcast.with(GlobalScope).post("event",
        PublishEvent("example_event", "example_exchange", "alice", JSONObject().put("text", "hello")))
    Broadcast.with(GlobalScope).post("single_event",
        PublishSingleEvent("example_single_event", "example_queue", "bob", JSONObject().put("text", "hi"), "notice"))

    received.await(10, TimeUnit.SECONDS)
    connection.disconnect()
    println("isConnected -> ${connection.isConnected()}")
}
