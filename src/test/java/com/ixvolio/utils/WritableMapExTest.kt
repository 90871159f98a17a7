/*
 * Tests the bridge helpers that write Kotlin values into React Native WritableMap and
 * WritableArray entries at every level of nesting, read back through toHashMap and toArrayList.
 */
package com.ixvolio.utils

import android.os.Bundle
import com.facebook.react.bridge.Arguments
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WritableMapExTest {
    data class Point(val x: Int, val y: Int)

    @Test
    fun putAnyConvertsEveryLevel() {
        val bundle = Bundle().apply { putString("s", "v"); putInt("i", 2) }
        val map = mapOf(
            "nothing" to null,
            "char" to 'A',
            "long" to 5L,
            "flag" to true,
            "nested" to mapOf("list" to listOf(1, "two", arrayOf(3.5f)), 7 to "dropped"),
            "ints" to intArrayOf(1, 2),
            "bytes" to byteArrayOf(9),
            "chars" to charArrayOf('B'),
            "longs" to longArrayOf(3L),
            "bundle" to bundle,
            "point" to Point(1, 2),
        ).toWritableMap().toHashMap()

        /**
         * Non-Int numbers come back as Double (5L as 5.0, 3.5f as 3.5), a Char comes back as its
         * code (A as 65), and a nested map entry with a non-String key is dropped.
         */
        assertEquals(null, map["nothing"])
        assertEquals(65, map["char"])
        assertEquals(5.0, map["long"])
        assertEquals(true, map["flag"])
        assertEquals(mapOf("list" to listOf(1, "two", listOf(3.5))), map["nested"])
        assertEquals(listOf(1, 2), map["ints"])
        assertEquals(listOf(9), map["bytes"])
        assertEquals(listOf(66), map["chars"])
        assertEquals(listOf(3.0), map["longs"])
        /**
         * A Bundle becomes a nested map of its entries, and any other object is written as its
         * JSON text.
         */
        assertEquals(mapOf("s" to "v", "i" to 2), map["bundle"])
        assertEquals("{\"x\":1,\"y\":2}", map["point"])
    }

    @Test
    fun pushAnyKeepsOrderAndNesting() {
        val array = Arguments.createArray()
        // Sets and primitive arrays become nested arrays, a Short becomes an Int, and values keep
        // the order in which they were pushed.
        listOf(null, "a", 1.toShort(), 2.0, setOf("x"), shortArrayOf(4), Point(0, 0)).forEach { array.pushAny(it) }
        assertEquals(listOf(null, "a", 1, 2.0, listOf("x"), listOf(4), "{\"x\":0,\"y\":0}"), array.toArrayList())
    }
}
