package com.weldedor.android.xmediator.core.internal

import java.util.concurrent.ConcurrentSkipListSet

class NamedQueue<T>(val name: String) {
    /**
     * Elements must be mutually comparable. Equal elements are kept once, and add() then returns
     * false.
     */
    private val items = ConcurrentSkipListSet<T>()

    // Removes the highest elements until at most [limit] remain and returns them
    fun pollExcess(limit: Int): ArrayList<T> = ArrayList<T>().apply {
        // size() on this set walks the elements, so each pass costs time proportional to the
        // count.
        while (items.size > limit) {
            items.pollLast()?.let { add(it) }
        }
    }

    fun poll(): T? {
        return items.pollFirst() // Takes the lowest element
    }

    fun add(item: T): Boolean {
        return items.add(item) // Inserted in sorted order
    }

    fun addAll(value: ArrayList<T>) = items.addAll(value)
    fun size(): Int = items.size
}
