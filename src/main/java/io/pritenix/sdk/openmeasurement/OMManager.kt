/*
 * Connects the app to the Open Measurement SDK and builds native video ad sessions. `init`
 * activates Omid and stores the application context. `initialiseSession` then loads the Omid
 * JavaScript through that context and turns an `OmSessionPayload` into an `AdSession`. It hands
 * that session, with the ad view, to `OMSessionManager`. `handleAdEvent` maps each `OmEvent` to
 * the matching `OMSessionManager` call. Pause, resume, click-through and skip also refresh Omid's
 * last-activity time, as `init` does.
 */
package io.pritenix.sdk.openmeasurement

import android.content.Context

import com.iab.omid.library.datazoomio.Omid
import com.iab.omid.library.datazoomio.adsession.AdSession
import com.iab.omid.library.datazoomio.adsession.AdSessionConfiguration
import com.iab.omid.library.datazoomio.adsession.AdSessionContext
import com.iab.omid.library.datazoomio.adsession.CreativeType
import com.iab.omid.library.datazoomio.adsession.ImpressionType
import com.iab.omid.library.datazoomio.adsession.Owner
import com.iab.omid.library.datazoomio.adsession.Partner
import com.iab.omid.library.datazoomio.adsession.VerificationScriptResource

import io.pritenix.sdk.openmeasurement.util.OmidJsLoader

object OMManager {
    /**
     * Set only by `init` and null until then; `initialiseSession` passes it to
     * `OmidJsLoader.getOmidJs`, so `init` must run first.
     */
    private var context: Context? = null

    fun init(applicationContext: Context) {
        Omid.activate(applicationContext)
        context = applicationContext
        Omid.isActive()
        updateLastActivity()
    }


    private fun createPartner(name: String, version: String): Partner {
        return Partner.createPartner(name, version)
    }

    private fun createAdSessionContext(
        partner: Partner,
        serviceContent: String,
        verificationScriptResources: List<VerificationScriptResource>,
        contentUrl: String,
        customReferenceData: String?
    ): AdSessionContext {
        return AdSessionContext.createNativeAdSessionContext(
            partner,
            serviceContent,
            verificationScriptResources,
            contentUrl,
            customReferenceData
        )
    }

    /**
     * Every session gets the same fixed configuration: a video creative with viewable impressions.
     * Both the impression and media-event owners are native, and verification scripts are not
     * isolated (the final `false`).
     */
    fun createAdSession(adContext: AdSessionContext): AdSession {
        val adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
            CreativeType.VIDEO,
            ImpressionType.VIEWABLE,
            Owner.NATIVE,
            Owner.NATIVE,
            false
        )
        return AdSession.createAdSession(
            adSessionConfiguration,
            adContext,
        )
    }

    /**
     * Builds the session in a fixed order: verification resources from the ad, the Omid script as
     * service content, a partner, a native context, and then the session. If the loader returns
     * null, the `!!` below throws a NullPointerException before any session is set.
     */
    fun initialiseSession(payload: OmSessionPayload) {
        val verificationScriptResources =
            payload.ad.adVerifications.toVerificationScriptResource()


        val serviceContent = OmidJsLoader.getOmidJs(context)

        // The partner name comes from the payload's vendor, but the partner version is always
        // "1.0.0".
        val partner = createPartner(payload.vendor, "1.0.0")

        // The ad id is passed as the context's custom reference data; the content URL is passed as
        // given.
        val adSessionContext = createAdSessionContext(
            partner,
            serviceContent!!,
            verificationScriptResources,
            payload.contentUrl,
            payload.ad.adId
        )
        val adSession = createAdSession(adSessionContext)

        // `OMSessionManager` replaces any session it already holds with this one.
        OMSessionManager.setSession(adSession, payload.adView)
    }


    /**
     * `onInitialiseSession` runs only for `Loaded`; every other event acts on whatever session
     * `OMSessionManager` already holds.
     */
    fun handleAdEvent(
        adTrackingEvent: OmEvent,
        onInitialiseSession: () -> Unit
    ) {
        when (adTrackingEvent) {
            is OmEvent.Loaded -> {
                // The callback runs before start and loaded so it can create the session those
                // calls act on. If it sets none, they reach the previous session, or do nothing
                // when there is none.
                onInitialiseSession()
                OMSessionManager.startSession()
                OMSessionManager.fireLoaded(adTrackingEvent.vastProperties)
            }
            is OmEvent.Impression ->
                OMSessionManager.fireImpression()
            is OmEvent.Complete ->
                OMSessionManager.complete()
            is OmEvent.FirstQuartile ->
                OMSessionManager.firstQuartile()
            is OmEvent.MidPoint ->
                OMSessionManager.midpoint()
            is OmEvent.Start ->
                OMSessionManager.adStart(
                    adTrackingEvent.duration,
                    adTrackingEvent.volume
                )
            is OmEvent.ThirdQuartile ->
                OMSessionManager.thirdQuartile()
            is OmEvent.Pause -> {
                OMSessionManager.pause()
                // Only user-driven events (pause, resume, click-through, skip) refresh Omid's
                // last-activity time here.
                updateLastActivity()
            }
            is OmEvent.Resume -> {
                OMSessionManager.resume()
                updateLastActivity()
            }
            is OmEvent.ClickThrough -> {
                OMSessionManager.clickThrough()
                updateLastActivity()
            }
            is OmEvent.Skip -> {
                OMSessionManager.skipped()
                updateLastActivity()
            }
        }
    }

    /**
     * After this, session calls in `OMSessionManager` do nothing until a new session is set.
     */
    fun onSessionEnd() {
        OMSessionManager.finishSession()
    }


    private fun updateLastActivity() {
        Omid.updateLastActivity()
    }
}
