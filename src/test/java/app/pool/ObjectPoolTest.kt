/*
 * Checks ObjectPool's contract. acquire returns the most recently released instance first and null
 * when the pool is empty. A full pool drops release silently, while tryRelease returns false.
 * Releasing the same instance twice throws, and a capacity below one is refused.
 */
package app.pool

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import pooled.Poolable

class ObjectPoolTest {
    /**
     * Item is a data class, so two Item("a") objects are equal. The double-release test relies on
     * this to show the pool tells instances apart rather than equal values.
     */
    private data class Item(val name: String) : Poolable

    @Test
    fun acquireReturnsTheLastReleasedInstance() {
        val pool = ObjectPool()
        assertNull(pool.acquire())
        val first = Item("a")
        val second = Item("b")
        pool.release(first)
        pool.release(second)
        assertSame(second, pool.acquire())
        assertSame(first, pool.acquire())
        assertNull(pool.acquire())
    }

    @Test
    fun fullPoolsDropReleases() {
        val pool = ObjectPool(2)
        val kept = listOf(Item("a"), Item("b"))
        kept.forEach(pool::release)
        // This third release goes past capacity 2 and is dropped without an error, so size stays
        // 2.
        pool.release(Item("c"))
        assertEquals(2, pool.size)
        assertFalse(pool.tryRelease(Item("d")))
        assertSame(kept[1], pool.acquire())
        assertSame(kept[0], pool.acquire())
    }

    @Test
    fun tryReleaseRefusesTheSameInstanceTwice() {
        val pool = ObjectPool(4)
        val item = Item("a")
        assertTrue(pool.tryRelease(item))
        assertThrows(IllegalStateException::class.java) { pool.tryRelease(item) }
        assertTrue(pool.tryRelease(Item("a")))
        assertEquals(2, pool.size)
    }

    @Test
    fun capacityBelowOneIsRefused() {
        assertThrows(IllegalArgumentException::class.java) { ObjectPool(0) }
    }
}
