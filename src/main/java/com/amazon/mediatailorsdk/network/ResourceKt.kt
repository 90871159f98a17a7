/*
 * Runs a block on a successful Resource's data and returns the receiver unchanged.
 */
package com.amazon.mediatailorsdk.network

internal inline fun <T> Resource<T>.ifSuccess(block: (T) -> Unit): Resource<T> {
  if (isSuccess) {
    block(data!!)
  }
  return this
}
