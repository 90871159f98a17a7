package io.pritenix.sdk.utils

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Mutations take the Mutex. isEmpty and getItems read without it, and getItems returns the backing
 * list itself.
 */
class SafeList<T> {
    private val lock = Mutex()
    private val itemsList: MutableList<T> = mutableListOf()

    suspend fun add(item: T) {
        lock.withLock {
            itemsList.add(item)
        }
    }

    suspend fun remove(item: T) {
        lock.withLock {
            itemsList.remove(item)
        }
    }

    fun isEmpty(): Boolean {
        return itemsList.isEmpty()
    }

    suspend fun addAll(list: SafeList<T>) {
        lock.withLock {
            itemsList.addAll(list.itemsList)
        }
    }

    suspend fun clear() {
        lock.withLock {
            itemsList.clear()
        }
    }

    fun getItems(): List<T> {
        return itemsList
    }

    /**
     * Copies and empties the list under one lock, so an item added meanwhile is neither lost nor
     * taken twice. Mutex is not reentrant, so the list is cleared directly rather than by clear().
     */
    suspend fun pooledList(): List<T> {
        return lock.withLock {
            val copy = itemsList.toList()
            itemsList.clear()
            copy
        }
    }
}
