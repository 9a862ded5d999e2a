package org.evritec.okesip

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The library's in-process bus. Every observer hears every key posted, for the life of the
 * process; posts are handed on in the scope given to with(), off the caller's thread.
 */
class Broadcast private constructor(private val scope: CoroutineScope) {

    @Suppress("UNCHECKED_CAST")
    fun <T> observer(block: (key: String, data: T) -> Unit) {
        observers.add(block as (String, Any) -> Unit)
    }

    fun post(key: String, data: Any) {
        // Each observer runs in a coroutine of its own, so one that throws stops neither the
        // others nor later posts.
        for (observer in observers) {
            scope.launch { observer(key, data) }
        }
    }

    companion object {
        private val observers = CopyOnWriteArrayList<(String, Any) -> Unit>()

        fun with(scope: CoroutineScope): Broadcast {
            return Broadcast(scope)
        }
    }
}
