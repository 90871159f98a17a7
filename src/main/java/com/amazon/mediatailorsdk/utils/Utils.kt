package com.amazon.mediatailorsdk.utils

import java.net.URI
import java.time.OffsetDateTime
import java.util.UUID

fun randomUUID(): String = UUID.randomUUID().toString()

/**
 * Resolves [url] against [baseUrl]; an absolute [url] comes back unchanged.
 */
fun absoluteUrl(url: String, baseUrl: String): String = URI(baseUrl).resolve(url.trim()).toString()

/**
 * Seconds since the epoch of an ISO-8601 date time with offset ("2024-05-01T10:00:00.5Z"),
 * or null when the value is missing or unparsable.
 */
fun isoDateTimeStringToEpochSeconds(value: String?): Double? {
    if (value.isNullOrBlank()) return null
    return try {
        val instant = OffsetDateTime.parse(value.trim()).toInstant()
        instant.epochSecond + instant.nano / 1e9
    } catch (e: Exception) {
        null
    }
}

/**
 * Index of the element of the sorted [list] for which [comparator] (key, element) gives 0,
 * or a negative value when there is none.
 */
fun <T> binarySearchExact(key: Double, list: List<T>, comparator: (Double, T) -> Double): Int {
    var low = 0
    var high = list.size - 1
    while (low <= high) {
        val mid = (low + high) ushr 1
        val cmp = comparator(key, list[mid])
        when {
            cmp > 0 -> low = mid + 1
            cmp < 0 -> high = mid - 1
            else -> return mid
        }
    }
    return -(low + 1)
}

/**
 * Index of the last element of the sorted [list] at or below [key] (comparator >= 0),
 * or -1 when [key] lies below every element.
 */
fun <T> binarySearchExactOrRightBelow(key: Double, list: List<T>, comparator: (Double, T) -> Double): Int {
    val index = binarySearchExact(key, list, comparator)
    return if (index >= 0) index else -(index + 1) - 1
}
