/*
 * Null helpers that fall back to an empty map or a given value, or test for nullness.
 */
package io.pritenix.sdk.utils

fun <K, V> Map<K, V>?.orDefault(): Map<K, V> = this ?: mutableMapOf()
val Any?.isNotNull: Boolean
    get() = this != null

val Any?.isNull: Boolean
    get() = this == null

infix fun <T> T?.or(value: T): T {
    return this ?: value
}
