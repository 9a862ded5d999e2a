package org.evritec.okesip

import com.rabbitmq.client.ConnectionFactory
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.GlobalScope
import org.json.JSONObject
import org.evritec.okesip.event.PublishEvent
import org.evritec.okesip.event.PublishSingleEvent
import org.evritec.okesip.listener.ConnectionListener
import org.evritec.okesip.listener.DeliveryListener
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.fail

// Runs against the local broker as guest. Only the connection built last publishes the events
// posted; replies and deliveries are matched by their own ids.
class OkesipConnectionTest {
    companion object {
        const val EXCHANGE = "okesip_test_exchange"
        const val QUEUE = "okesip_test_queue"
        val replies = LinkedBlockingQueue<String>()
        val deliveries = LinkedBlockingQueue<String>()
        lateinit var connection: OkesipConnection
        lateinit var connectStates: List<Any>

        fun builder(): OkesipConnection.Builder = OkesipConnection.Builder()
            .setServer("localhost").setUsername("guest").setPassword("guest").setVhost("%2F")
            .setConnectionName("okesip-test").setExchangeName(EXCHANGE).setRoutingKey_2("test_key")
            .setAutoClearQueue(true)

        // The states and onConnected in the order they came, up to 1001 or 1002.
        fun connect(connection: OkesipConnection, queue: String?): List<Any> {
            val states = LinkedBlockingQueue<Any>()
            connection.connect(queue, "direct", object : ConnectionListener {
                override fun onConnected() { states.add("connected") }
                override fun onConnectionState(state: Int) { states.add(state) }
            })
            val seen = mutableListOf<Any>()
            while (seen.lastOrNull() != 1001 && seen.lastOrNull() != 1002) {
                seen.add(states.poll(10, TimeUnit.SECONDS) ?: break)
            }
            return seen
        }

        @BeforeAll @JvmStatic
        fun connectAndSubscribe() {
            connection = builder().build()
            Broadcast.with(GlobalScope).observer<Any> { key, data -> if (data is String) replies.add("$key $data") }
            connectStates = connect(connection, QUEUE)
            connection.subscribe(QUEUE, listener(deliveries))
        }

        fun listener(into: LinkedBlockingQueue<String>) = object : DeliveryListener {
            override fun onDelivery(senderId: String?, jsonObject: JSONObject?) {
                into.add("delivery $senderId $jsonObject")
            }
            override fun onReach(senderId: String?, jsonObject: JSONObject?, additional: String?) {
                into.add("reach $senderId $jsonObject $additional")
            }
        }

        fun LinkedBlockingQueue<String>.await(expected: String) {
            while (true) {
                val item = poll(10, TimeUnit.SECONDS) ?: fail("never came: $expected")
                if (item == expected) return
            }
        }
    }

    @Test
    fun connectReportsStatesAndFailsOnWrongPassword() {
        assertEquals(listOf(1000, "connected", 1001), connectStates)
        assertTrue(connection.isConnected())

        val refused = builder().setPassword("wrong").build()
        assertEquals(listOf(1000, 1002), connect(refused, null))
        assertFalse(refused.isConnected())
    }

    @Test
    fun buildWithUrlConnectsAndDisconnectedConnectionFailsToPublish() {
        val byUrl = OkesipConnection.Builder().setExchangeName(EXCHANGE).setRoutingKey_2("test_key")
            .buildWithUrl("amqp://guest:guest@localhost/%2F")
        assertEquals(listOf(1000, "connected", 1001), connect(byUrl, null))
        assertTrue(byUrl.isConnected())

        byUrl.disconnect()
        assertFalse(byUrl.isConnected())
        Broadcast.with(GlobalScope).post("event", PublishEvent("after_disconnect", EXCHANGE, "t", JSONObject()))
        replies.await("after_disconnect failed : Closed Connection")
    }

    @Test
    fun eventReachesOnDeliveryAndRepliesSuccess() {
        // A wrong payload under "event" throws in the connection's observer, yet the observer
        // registered after it still hears the post, and the next event still gets its reply.
        connect(builder().build(), null)
        Broadcast.with(GlobalScope).post("event", "no event")
        replies.await("event no event")
        Broadcast.with(GlobalScope).post("event", PublishEvent("event_1", EXCHANGE, "alice", JSONObject().put("n", 1)))
        replies.await("event_1 success")
        deliveries.await("delivery alice {\"n\":1}")
        Thread.sleep(500)
        assertFalse(replies.any { it.startsWith("event_1 ") }, "published once")
    }

    @Test
    fun singleEventReachesOnReachWithItsType() {
        // A second subscription, made once a message waits in its queue, gets that message
        // and hears nothing of the first subscription's queue.
        val second = builder().build()
        connect(second, "okesip_test_queue_2")
        Broadcast.with(GlobalScope).post("single_event", PublishSingleEvent("single_2", "okesip_test_queue_2", "carol", JSONObject(), "notice"))
        replies.await("single_2 success")
        val others = LinkedBlockingQueue<String>()
        second.subscribe("okesip_test_queue_2", listener(others))
        others.await("reach carol {} notice")
        Broadcast.with(GlobalScope).post("single_event", PublishSingleEvent("single_1", QUEUE, "bob", JSONObject().put("n", 2), "notice"))
        replies.await("single_1 success")
        deliveries.await("reach bob {\"n\":2} notice")
        Thread.sleep(500)
        assertTrue(others.isEmpty())
    }

    @Test
    fun malformedMessagesAreDropped() {
        ConnectionFactory().newConnection().use { raw ->
            val channel = raw.createChannel()
            for (body in listOf("""{"sender_id":"untyped","body":{}}""", "not json",
                    """{"sender_id":"good","body":{},"type":"message"}""")) {
                channel.basicPublish("", QUEUE, null, body.toByteArray())
            }
        }
        deliveries.await("delivery good {}")
        assertFalse(deliveries.any { it.contains("untyped") })
    }
}
