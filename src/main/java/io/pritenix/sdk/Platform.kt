/*
 * Returns a Platform built from a version string fixed in this code, so every call gives the same
 * value.
 */
package io.pritenix.sdk

fun getPlatform(): Platform {
    return Platform("4.1.8")
}
