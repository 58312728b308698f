/*
 * Keeps up to maxSize spare objects in a fixed array used as a stack, so release pushes an object
 * and acquire pops the most recently released one. Mode 0 accepts any release while there is room.
 * Any other mode first scans the held objects and throws if the same instance is already there.
 */
package pool

class ObjectPool<T>(maxSize: Int, val mode: Int) {
    /**
     * Slots 0 until size hold pooled objects; acquire nulls each slot it empties, so slots from
     * size upward stay null.
     */
    val items: Array<Any?>
    var size = 0

    init {
        if (maxSize <= 0) throw IllegalArgumentException("The max pool size must be > 0")
        items = arrayOfNulls<Any>(maxSize)
    }

    /**
     * Returns null when the pool is empty. The cast is unchecked and relies on release having
     * stored only T values.
     */
    fun acquire(): T? {
        val items = items
        when (mode) {
            0 -> {
                if (size > 0) {
                    val returnVal = items[size - 1] as T?
                    items[size - 1] = null
                    size--
                    return returnVal
                }
                return null
            }
            else -> {
                if (size > 0) {
                    val instance = items[size - 1] as T?
                    // Remove entry to avoid memory leak
                    items[size - 1] = null
                    size--
                    return instance
                }
                return null
            }
        }
    }

    fun release(instance: T): Boolean {
        val items = items
        when (mode) {
            0 -> {
                // When the pool is full the instance is not stored and false is returned, so the
                // caller keeps it.
                if (size < items.size) {
                    items[size] = instance
                    size++
                    return true
                }
                return false
            }
            else -> {
                var inPool = false
                // The identity scan makes each release in this mode linear in the number of pooled
                // objects.
                for (i in 0 until size) {
                    if (items[i] === instance) {
                        inPool = true
                        break
                    }
                }
                if (inPool) throw IllegalStateException("Already in the pool!")
                if (size < items.size) {
                    items[size] = instance
                    size++
                    return true
                }
                return false
            }
        }
    }
}
