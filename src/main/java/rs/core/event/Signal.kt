/*
 * Keeps listeners as entries keyed by the object they were added with; dispatch calls them in
 * order and drops one-shot entries. EventSource adds no-value actions, and MutableValue dispatches
 * only on a real change.
 */
package rs.core.event

fun interface EventListener<in T> {
    fun onEvent(value: T)
}

fun <T> createListener(action: (T) -> Unit): EventListener<T> = EventListener(action)

/**
 * Dispatches values to its listeners, in the order they were added. A listener is found again by
 * the object it was added with, so the same listener or function removes it.
 */
open class Signal<T> {
    // Removal and hasObserver compare key with equals; dispatch calls action.
    private class Entry<T>(val key: Any, val once: Boolean, val action: (T) -> Unit)

    private val entries = ArrayList<Entry<T>>()

    fun addListener(listener: EventListener<T>) {
        /**
         * The listener itself is the key, so removeListener(listener) finds the entry even though
         * the action is a method reference.
         */
        entries.add(Entry(listener, false, listener::onEvent))
    }

    fun addOnce(listener: EventListener<T>) {
        entries.add(Entry(listener, true, listener::onEvent))
    }

    fun once(action: (T) -> Unit) {
        entries.add(Entry(action, true, action))
    }

    fun observe(observer: (T) -> Unit) {
        entries.add(Entry(observer, false, observer))
    }

    fun hasObserver(observer: Any): Boolean = entries.any { it.key == observer }

    fun removeListener(listener: Any) {
        entries.removeAll { it.key == listener }
    }

    fun removeObserver(observer: Any) = removeListener(observer)

    fun removeAllListeners() {
        entries.clear()
    }

    open fun dispatch(value: T) {
        // Iterates over a copy, so listeners may add or remove entries during dispatch; entries
        // added now wait for the next dispatch.
        for (entry in entries.toList()) {
            // A one-shot entry is removed before it runs, so a dispatch from inside it does not
            // call it again.
            if (entry.once) entries.remove(entry)
            entry.action(value)
        }
    }
}

/**
 * A signal without a value.
 */
class EventSource : Signal<Unit>() {
    fun add(action: () -> Unit) {
        // UnitAction is a data class, so two wrappers of the same lambda are equal and remove
        // finds the entry that add made.
        observe(UnitAction(action))
    }

    fun remove(action: () -> Unit) {
        removeObserver(UnitAction(action))
    }

    fun dispatch() = dispatch(Unit)

    private data class UnitAction(val action: () -> Unit) : (Unit) -> Unit {
        override fun invoke(value: Unit) = action()
    }
}

/**
 * A value whose listeners are told of each change.
 */
class MutableValue<T>(private var value: T) : Signal<T>() {
    fun getValue(): T = value

    fun get(): T = value

    fun setValue(value: T) {
        // Equal values dispatch nothing: setting 3 twice notifies once.
        if (this.value == value) return
        this.value = value
        dispatch(value)
    }
}
