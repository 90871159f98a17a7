/*
 * Builds an EventManager from its stores, session manager, network client and threading scope, and
 * checks that events are held while the config flag is pending and sent once the config arrives.
 * The first test queues events with no config, then stores cfg-demo, clears the pending flag and
 * calls configArrived in that order, and checks the sent event's merged custom fields and ids. The
 * second checks that a session keeps its id until ended.
 */
package io.pritenix.sdk.domain

import io.pritenix.sdk.data.memory.ConfigId
import io.pritenix.sdk.data.memory.ConfigStoreImp
import io.pritenix.sdk.data.memory.FlagsPersistenceImp
import io.pritenix.sdk.data.memory.FluxDataStore
import io.pritenix.sdk.data.memory.MetaDataStore
import io.pritenix.sdk.model.Event
import io.pritenix.sdk.model.PendingFlag
import io.pritenix.sdk.model.toEvent
import io.pritenix.sdk.network.NetworkClient
import io.pritenix.sdk.network.config.model.ConfigDto
import io.pritenix.sdk.network.events.SendEventUseCase
import io.pritenix.sdk.threading.ThreadingScopeImp
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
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

@RunWith(RobolectricTestRunner::class)
class EventManagerTest {
    private val collector = CollectorStub(File("src/test/resources/collector")).start()

    @After
    fun stop() = collector.stop()

    @Test
    fun eventsWaitForTheConfigThenOnlyEnabledOnesGoOutWithMergedMetadataAndSessionIds() = runBlocking {
        val flags = FlagsPersistenceImp()
        val configs = ConfigStoreImp()
        val sessions = SessionManager()
        val client = NetworkClient().apply { brokerUrl = collector.apiUrl + "/v1/events" }
        val manager = EventManager(
            flags, SendEventUseCase(client), MetaDataStore(), FluxDataStore(), configs, sessions, ThreadingScopeImp()
        )
        manager.setGlobalCustomMetadata(mapOf("app" to "demo", "slot" to 0))
        manager.addAndDispatch(Event.Type.CustomEvent.toEvent(metaData = mapOf("CustomEvent.event" to "promo"))
            .apply { custom["slot"] = 1; custom["shelf"] = "top" })
        // Both polls share one 5 s deadline, because events reach the pending queue
        // asynchronously.
        val end = System.currentTimeMillis() + 5_000
        while (manager.getPendingQueue().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10)
        manager.addAndDispatch(Event.Type.AdPlay.toEvent())
        while (manager.getPendingQueue().size < 2 && System.currentTimeMillis() < end) Thread.sleep(10)
        assertEquals(2, manager.getPendingQueue().size)
        Thread.sleep(200)
        // Nothing is sent before a config exists, even after a further 200 ms.
        assertTrue(collector.events.isEmpty())

        val json = Json { ignoreUnknownKeys = true }
        configs.save(ConfigId.Main, json.decodeFromString<ConfigDto>(File("src/test/resources/collector/cfg-demo.json").readText()))
        flags.removeFlag(PendingFlag.CONFIG)
        manager.configArrived()

        val custom = collector.await("custom_promo")["custom"]!!.jsonObject
        // slot is 0 from the global metadata although the event set 1, so global values win over
        // the event's own, while shelf comes from the event.
        assertEquals(listOf("demo", "0", "top"), listOf("app", "slot", "shelf").map { custom[it]!!.jsonPrimitive.content })
        val eventId = collector.events.first()["event_id"]!!.jsonPrimitive.content
        // The event id is the session id followed by a sequence suffix, the first one here.
        assertEquals(sessions.currentSession().id + "_00.00001", eventId)
        assertEquals(sessions.currentSession().id, collector.events.first()["user_details"]!!.jsonObject["app_session_id"]!!.jsonPrimitive.content)
        Thread.sleep(200)
        // Only the custom event is sent; AdPlay was queued too, but this test's rule is that only
        // enabled ones go out.
        assertEquals(listOf("custom_promo"), collector.types())
    }

    @Test
    fun aSessionKeepsItsIdUntilItEnds() {
        val sessions = SessionManager()
        val first = sessions.currentSession()
        assertEquals(first, sessions.currentSession())
        sessions.endSession()
        assertTrue(!sessions.isAlive())
        assertTrue(first.id != sessions.currentSession().id)
    }
}
