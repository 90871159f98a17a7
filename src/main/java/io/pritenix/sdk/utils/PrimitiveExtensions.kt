/*
 * Null fallbacks for primitives, plus division that returns 0 for a null, zero or negative
 * dividend.
 */
package io.pritenix.sdk.utils

fun Boolean?.orFalse(): Boolean {
    return this ?: false
}

fun Boolean?.orTrue(): Boolean {
    return this ?: true
}
fun String?.orEmpty(): String {
    return this ?: ""
}
fun <T : Number> T?.orZero(): Number {
    return this ?: 0
}

infix fun Long?.dividedBy(value: Long): Long {
    // For example, 7L dividedBy 2 gives 3, and -7L dividedBy 2 gives 0.
    return if (this != null && this > 0) {
        this / value
    } else {
        0
    }
}

infix fun Int?.dividedBy(value: Int): Int {
    return if (this != null && this > 0) {
        this / value
    } else {
        0
    }
}
fun Long.validateDuration(): Long {
    return if (this < 0L){ 0L}else{this}
}
