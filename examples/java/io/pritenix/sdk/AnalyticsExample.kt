package io.pritenix.sdk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.CollectorStub
import java.io.File

/** README example: init the analytics SDK against the collector stand-in and send a custom event. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsExample {
    @Test
    fun sendACustomEvent() = runBlocking {
        // The collector stand-in serves the configs in this folder (cfg-demo.json) and keeps the events.
        val collector = CollectorStub(File("src/test/resources/collector")).start()

        val sdkEvent = async(Dispatchers.Unconfined) { Pritenix.sdkEvents.first() }
        Pritenix.init(Config.Builder("cfg-demo").apiUrl(collector.apiUrl).build())
        println("SDK: ${sdkEvent.await()}, initialized=${Pritenix.isInitialized()}, session ${Pritenix.sessionId}")

        Pritenix.setMetadata(mapOf("subscription" to "premium"))
        Pritenix.generateEvent("promo", mapOf("campaign" to "spring", "position" to 2))

        val event = collector.await("custom_promo")
        collector.await("pritenix_loaded")
        println("Collector received: ${collector.types()}")
        println("custom_promo attributes: ${event["event"]}")
        println("custom_promo custom: ${event["custom"]}")
        println("custom_promo device: ${event["device"]}")
        collector.stop()
    }
}
