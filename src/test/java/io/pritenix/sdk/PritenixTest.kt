/*
 * Runs the SDK against a CollectorStub serving configuration files from test resources, checking
 * init by configuration id, custom events with global metadata, base contexts with their own
 * metadata and container ids, and the session id and version. A fresh collector starts per test
 * and stops after it; each test calls init itself, and the of helper reads one field from the
 * first event of a named type.
 */
package io.pritenix.sdk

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

/** The SDK against the collector stand-in: init, custom events, base contexts, ids, device info. */
@RunWith(RobolectricTestRunner::class)
class PritenixTest {
    private val collector = CollectorStub(File("src/test/resources/collector")).start()

    @After
    fun stop() = collector.stop()

    private fun init(id: String): SdkEvent<*> = collector.initSdk(id)

    /** This key of [section] ("custom", "device", or the event's "attributes") in the first [event] received. */
    private fun String.of(section: String, event: String) = collector.await(event).let {
        // Event attributes sit inside the event object, while custom and device are top-level
        // sections of the sent JSON.
        if (section == "attributes") it["event"]!!.jsonObject[section] else it[section]
    }?.jsonObject?.get(this)?.jsonPrimitive?.content

    @Test
    fun initLoadsTheConfigOfAnIdAndAnUnknownIdGivesSdkError() {
        assertTrue(init("cfg-demo") is SdkEvent.SdkInit)
        assertTrue(Pritenix.isInitialized())
        // Even after a successful init, a later init with an unknown id reports SdkError.
        assertTrue(init("no-such-id") is SdkEvent.SdkError)
    }

    @Test
    fun customEventsReachTheCollectorWithTheirFieldsAndTheMetadata() {
        init("cfg-demo")
        Pritenix.setMetadata(mapOf("tier" to "gold"))
        Pritenix.generateEvent("promo", mapOf("campaign" to "spring"))
        assertEquals("spring", "campaign".of("attributes", "custom_promo"))
        assertEquals("gold", "tier".of("custom", "custom_promo"))
        assertEquals("Mobile", "device_type".of("device", "custom_promo"))
        // Pritenix.metadata reads back both the global key and the custom event's field.
        assertEquals(mapOf("tier" to "gold", "campaign" to "spring"), Pritenix.metadata)
        Pritenix.clearMetadata()
        assertTrue(Pritenix.metadata.isEmpty())
        Pritenix.generateEvent("after", mapOf())
        assertEquals(null, "tier".of("custom", "custom_after"))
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
        val other = Pritenix.createBaseContext()
        other.generateEvent("other_event", mapOf())
        assertEquals(other.id, "container_id".of("custom", "custom_other_event"))
        // Metadata set on one base context does not reach another context's events.
        assertEquals(null, "screen".of("custom", "custom_other_event"))
        Pritenix.removeBaseContext(context.id)
        assertTrue(context !in Pritenix.baseContexts)
    }

    @Test
    fun sessionIdVersionAndInitState() {
        init("cfg-demo")
        assertEquals(36, Pritenix.sessionId.length)
        assertEquals("4.1.8", Pritenix.getVersion())
        assertTrue(Pritenix.isInitialized())
    }
}
