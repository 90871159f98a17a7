/*
 * Converts arbitrary Kotlin and Android values into React Native bridge maps and arrays. putAny
 * and pushAny choose a branch by runtime type. Object arrays, collections and maps recurse through
 * toWritableArray and toWritableMap, which call pushAny and putAny again for each element, so
 * nested structures are converted all the way down. Values that no branch matches fall back to a
 * JSON string from one lazily built Gson shared by both functions.
 */
package com.ixvolio.utils

import android.os.Bundle
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.google.gson.Gson
import java.lang.reflect.Array as JavaArray

/**
 * Branches are tried top to bottom and the first match wins; integral types narrower than Int are
 * widened, e.g. the Char 'A' is stored as the int 65.
 */
fun WritableMap.putAny(key: String, any: Any?) {
  when {
    any == null -> {
      this.putNull(key)
    }
    any is String -> {
      this.putString(key, any)
    }
    any is Char -> {
      this.putInt(key, any.code)
    }
    any is Byte -> {
      this.putInt(key, any.toInt())
    }
    any is Short -> {
      this.putInt(key, any.toInt())
    }
    any is Int -> {
      this.putInt(key, any)
    }
    // A Long beyond 2^53 cannot be held exactly as a Double, e.g. 2^53 + 1 is stored as 2^53.
    any is Long -> {
      this.putDouble(key, any.toDouble())
    }
    any is Float -> {
      this.putDouble(key, any.toDouble())
    }
    any is Double -> {
      this.putDouble(key, any)
    }
    any is Boolean -> {
      this.putBoolean(key, any)
    }
    any is Bundle -> {
      this.putMap(key, Arguments.fromBundle(any))
    }
    // The bridge takes no char, byte, short or long arrays, so their elements go through pushAny.
    any is CharArray || any is ByteArray || any is ShortArray || any is LongArray -> {
      // JavaArray.get boxes each element, so the list holds Character, Byte, Short or Long values
      // that pushAny sends to its scalar branches, e.g. longArrayOf(3) becomes [3.0].
      this.putArray(key, List(JavaArray.getLength(any)) { JavaArray.get(any, it) }.toWritableArray())
    }
    any is FloatArray || any is DoubleArray || any is BooleanArray -> {
      this.putArray(key, Arguments.fromArray(any))
    }
    any is IntArray -> {
      this.putArray(key, Arguments.fromArray(any))
    }
    any is Array<*> -> {
      this.putArray(key, any.toWritableArray())
    }
    any is Collection<*> -> {
      this.putArray(key, any.toWritableArray())
    }
    any is Map<*, *> -> {
      this.putMap(key, any.toWritableMap())
    }
    else -> {
      // Anything else is sent as its JSON representation
      this.putString(key, gson.toJson(any))
    }
  }
}

/**
 * Applies the same type rules as putAny, so a value converts the same way whether it sits in a map
 * or in an array.
 */
fun WritableArray.pushAny(any: Any?) {
  when {
    any == null -> {
      this.pushNull()
    }
    any is String -> {
      this.pushString(any)
    }
    any is Char -> {
      this.pushInt(any.code)
    }
    any is Byte -> {
      this.pushInt(any.toInt())
    }
    any is Short -> {
      this.pushInt(any.toInt())
    }
    any is Int -> {
      this.pushInt(any)
    }
    any is Long -> {
      this.pushDouble(any.toDouble())
    }
    any is Float -> {
      this.pushDouble(any.toDouble())
    }
    any is Double -> {
      this.pushDouble(any)
    }
    any is Boolean -> {
      this.pushBoolean(any)
    }
    any is Bundle -> {
      this.pushMap(Arguments.fromBundle(any))
    }
    any is CharArray || any is ByteArray || any is ShortArray || any is LongArray -> {
      this.pushArray(List(JavaArray.getLength(any)) { JavaArray.get(any, it) }.toWritableArray())
    }
    any is FloatArray || any is DoubleArray || any is BooleanArray -> {
      this.pushArray(Arguments.fromArray(any))
    }
    any is IntArray -> {
      this.pushArray(Arguments.fromArray(any))
    }
    any is Array<*> -> {
      this.pushArray(any.toWritableArray())
    }
    any is Collection<*> -> {
      this.pushArray(any.toWritableArray())
    }
    any is Map<*, *> -> {
      this.pushMap(any.toWritableMap())
    }
    else -> {
      // Anything else is sent as its JSON representation
      this.pushString(gson.toJson(any))
    }
  }
}

fun Collection<*>.toWritableArray(): WritableArray {
  return with(Arguments.createArray()) {
    this@toWritableArray.forEach { value ->
      this.pushAny(value)
    }
    this
  }
}

fun Array<*>.toWritableArray(): WritableArray {
  return with(Arguments.createArray()) {
    this@toWritableArray.forEach { value ->
      this.pushAny(value)
    }
    this
  }
}

fun Map<*, *>.toWritableMap(): WritableMap {
  return with(Arguments.createMap()) {
    // Entries whose key is not a String are skipped, e.g. mapOf(1 to "a", "b" to 2) yields a map
    // holding only b = 2.
    this@toWritableMap.forEach { (key, value): Map.Entry<*, *> ->
      if (key is String) {
        this.putAny(key, value)
      }
    }
    this
  }
}

/**
 * Built on the first JSON fallback and then reused; the default lazy is synchronized, so
 * concurrent callers share one instance.
 */
private val gson: Gson by lazy { Gson() }
