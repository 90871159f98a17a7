package io.pritenix.sdk

import io.pritenix.sdk.utils.nonNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import java.util.UUID

/** What the SDK offers an app; [Pritenix] is the SDK. */
interface Sdk {
    fun init(config: Config)
    fun createBaseContext(): BaseContext
    fun createContext(adapter: DzAdapter): DzAdapter
    fun removeContext(adapter: DzAdapter)
    fun removeContext(id: String)
    fun removeBaseContext(id: String)
    fun playerContexts(): List<DzAdapter>
    val baseContexts: List<BaseContext>
    val sessionId: String
    fun generateEvent(name: String, payload: Map<String, Any?>)
    fun setMetadata(metadata: Map<String, Any?>)
    val metadata: Map<String, Any?>
    fun clearMetadata()
    fun isInitialized(): Boolean
    fun clear()
    fun getVersion(): String
    val sdkEvents: CSharedFlow<SdkEvent<*>>
}

/** A context that sends its own events, with its own custom metadata. */
interface BaseContext {
    val id: String
    fun onDestroy()
    fun setMetadata(metadata: Map<String, Any>)
    fun getMetadata(): Map<String, Any?>
    fun clearMetadata()
    fun generateEvent(name: String, payload: Map<String, Any>)
}

object BaseContextFactory {
    fun create(): BaseContext = BaseContextImp()
}

/** What the SDK tells the app: init done, or the error that stopped it. */
sealed class SdkEvent<T>(val data: T) {
    class SdkInit(message: String) : SdkEvent<String>(message)
    class SdkError(error: Throwable) : SdkEvent<Throwable>(error)

    override fun toString() = "${this::class.simpleName}($data)"
}

/** A shared flow as the SDK hands it out. */
class CSharedFlow<T>(origin: SharedFlow<T>) : Flow<T> by origin

fun <T> SharedFlow<T>.wrap(): CSharedFlow<T> = CSharedFlow(this)

data class Platform(val version: String)

fun randomUUID(): String = UUID.randomUUID().toString()

/** Copy of an event's map without its null values. */
internal fun HashMap<String, Any?>.copy(): HashMap<String, Any> = nonNull()
