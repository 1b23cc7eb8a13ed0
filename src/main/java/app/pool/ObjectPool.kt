/*
 * Keeps up to a fixed number of objects on a last-in, first-out stack so callers can take back a
 * released instance instead of allocating one. Released instances are pushed at index size and
 * acquired ones are popped from size - 1, so the used slots are always 0 until size and slots
 * above that are left null. tryRelease adds a scan by reference that refuses to store the same
 * object twice, while release skips that scan.
 */
package app.pool

import pooled.Poolable

/**
 * A fixed-capacity stack of objects that allows reusing instances instead of
 * allocating new ones.
 */
open class ObjectPool {

    /**
     * Stacked instances pool.
     */
    @JvmField
    val items: Array<Any?>

    /**
     * The current number of objects in the pool.
     */
    @JvmField
    var size: Int = 0

    /**
     * Creates a new instance of this pool with a maximum pool capacity.
     * @param maxSize The maximum number of elements that will be kept in the pool.
     * @throws IllegalArgumentException if [maxSize] is less than 1.
     */
    constructor(maxSize: Int) {
        // A capacity of zero or below would give an array that could never hold anything, so it is
        // rejected before the array is made.
        require(maxSize > 0) { "The max pool size must be > 0" }
        items = arrayOfNulls(maxSize)
    }

    /**
     * Creates a new instance of this pool with a default maximum pool capacity.
     */
    constructor() {
        // With this capacity of 256, any release made while 256 objects are stored is discarded.
        items = arrayOfNulls(256) // Choose a reasonable default capacity
    }

    /**
     * Takes the most recently released instance out of the pool, or returns null
     * when the pool is empty.
     */
    open fun acquire(): Any? {
        return if (size > 0) {
            val lastIndex = size - 1
            // Popping clears the slot so the pool no longer references the handed-out object; for
            // example, with size 3, index 2 is returned and size becomes 2.
            val item = items[lastIndex]
            items[lastIndex] = null
            size--
            item
        } else {
            null
        }
    }

    /**
     * Puts [instance] back into the pool; it is dropped when the pool is full.
     */
    open fun release(instance: Poolable?) {
        // When size equals the capacity the instance is not kept, and nothing signals this to the
        // caller.
        if (size < items.size) {
            items[size++] = instance
        }
    }

    /**
     * Attempts to release the specified [instance] back into the pool.
     *
     * @param instance The instance to be released.
     *
     * @return `true` if the instance was successfully released and added to the pool,
     * `false` if the pool is full.
     *
     * @throws IllegalStateException If the instance is already in the pool.
     */
    open fun tryRelease(instance: Any): Boolean {
        // Check if the instance is already in the pool before releasing.
        // If it is, throw an IllegalStateException.
        var i = 0
        // The scan is linear in size and compares by reference, so an equal but distinct object is
        // still accepted.
        while (i < size) {
            if (items[i] === instance) {
                throw IllegalStateException("Already in the pool!")
            }
            i++
        }

        // Release the instance if the pool is not full.
        return if (size < items.size) {
            items[size++] = instance
            true
        } else {
            false
        }
    }
}
