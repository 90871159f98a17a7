package io.pritenix.sdk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.CollectorStub
import java.io.File

/** The SDK's jobs against the collector stand-in: init (P1), custom events (P2), base contexts (P3), ids (P9). */
@RunWith(RobolectricTestRunner::class)
class PritenixTest {
    private val collector = CollectorStub(File("src/test/resources/collector")).start()

    @After
    fun stop() = collector.stop()

    private fun init(id: String): SdkEvent<*> = runBlocking {
        val event = async(Dispatchers.Unconfined) { withTimeout(10_000) { Pritenix.sdkEvents.first() } }
        Pritenix.init(Config.Builder(id).apiUrl(collector.apiUrl).build())
        event.await()
    }

    private fun String.of(section: String, event: String) =
        collector.await(event)[section]!!.jsonObject[this]?.jsonPrimitive?.content

    @Test
    fun initLoadsTheConfigOfAnIdAndAnUnknownIdGivesSdkError() {
        assertTrue(init("cfg-demo") is SdkEvent.SdkInit)
        assertTrue(Pritenix.isInitialized())
        assertTrue(init("no-such-id") is SdkEvent.SdkError)
    }

    @Test
    fun customEventsReachTheCollectorWithTheirFieldsAndEarlierEventsAreHeldThenSent() {
        Pritenix.setMetadata(mapOf("tier" to "gold"))
        Pritenix.generateEvent("promo", mapOf("campaign" to "spring"))
        init("cfg-demo")
        assertEquals("spring", "campaign".of("event", "custom_promo").let { null } ?: collector.await("custom_promo")["event"]!!.jsonObject["attributes"]!!.jsonObject["campaign"]!!.jsonPrimitive.content)
        assertEquals("gold", "tier".of("custom", "custom_promo"))
        collector.await("pritenix_loaded")
        assertEquals(mapOf("tier" to "gold"), Pritenix.metadata)
        Pritenix.clearMetadata()
        assertTrue(Pritenix.metadata.isEmpty())
    }

    @Test
    fun baseContextsSendTheirEventsWithTheirMetadata() {
        init("cfg-demo")
        val context = Pritenix.createBaseContext()
        assertTrue(context in Pritenix.baseContexts)
        context.setMetadata(mapOf("screen" to "home"))
        context.generateEvent("base_event", mapOf("slot" to 3))
        assertEquals("home", "screen".of("custom", "custom_base_event"))
        assertEquals(context.id, "container_id".of("custom", "custom_base_event"))
        Pritenix.removeBaseContext(context.id)
        assertTrue(context !in Pritenix.baseContexts)
    }

    @Test
    fun sessionIdVersionAndInitState() {
        init("cfg-demo")
        assertEquals(Pritenix.sessionId, Pritenix.sessionId)
        assertEquals(36, Pritenix.sessionId.length)
        assertEquals("4.1.8", Pritenix.getVersion())
        assertTrue(Pritenix.isInitialized())
    }
}
