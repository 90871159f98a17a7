/*
 * Models the ad data an Open Measurement session works with and maps it onto the OMID library's
 * types. OmEvent's subclasses are the events a session is told of; only Loaded and Start carry
 * values (the VAST properties, and duration and volume). An OmAdVerification becomes the session's
 * verification script resources, and a DzAd position name becomes an OMID Position.
 */
package io.pritenix.sdk.openmeasurement

import com.iab.omid.library.datazoomio.adsession.VerificationScriptResource
import com.iab.omid.library.datazoomio.adsession.media.Position
import io.ktor.client.HttpClient
import io.pritenix.sdk.network.httpClient
import java.net.URL

/** Ad events that an Open Measurement session is told of. */
abstract class OmEvent {
    object Impression : OmEvent()
    class Loaded(val vastProperties: OMVastProperties) : OmEvent()
    class Start(val duration: Float, val volume: Float) : OmEvent()
    object FirstQuartile : OmEvent()
    object MidPoint : OmEvent()
    object ThirdQuartile : OmEvent()
    object Complete : OmEvent()
    object Mute : OmEvent()
    object Unmute : OmEvent()
    object Pause : OmEvent()
    object Resume : OmEvent()
    object Fullscreen : OmEvent()
    object ExitFullscreen : OmEvent()
    object ClickThrough : OmEvent()
    object Skip : OmEvent()
}

data class OmAdData(val adId: String, val adVerifications: OmAdVerification)

/** A verification script of [vendorKey]; without a script URI there is nothing to verify. */
data class OmAdVerification(val vendorKey: String, val scriptUri: String?, val verificationParameters: String?)

/** position is a DzAd.Position name (PreRoll, MidRoll, PostRoll). */
data class OMVastProperties(val skipAble: Boolean, val skipOffset: Float, val autoStart: Boolean, val position: String)

/**
 * Matching is exact and case-sensitive, so "preroll" or any other unknown name gives STANDALONE.
 */
fun String.toOMPosition(): Position = when (this) {
    "PreRoll" -> Position.PREROLL
    "MidRoll" -> Position.MIDROLL
    "PostRoll" -> Position.POSTROLL
    else -> Position.STANDALONE
}

fun OmAdVerification.toVerificationScriptResource(): List<VerificationScriptResource> {
    // A null scriptUri returns an empty list before any URL is built. A non-null URI that is not a
    // valid URL makes the URL constructor throw MalformedURLException.
    val url = URL(scriptUri ?: return emptyList())
    // Only the with-parameters factory takes vendorKey, so a verification without parameters also
    // loses its vendor key.
    return listOf(
        if (verificationParameters == null) VerificationScriptResource.createVerificationScriptResourceWithoutParameters(url)
        else VerificationScriptResource.createVerificationScriptResourceWithParameters(vendorKey, url, verificationParameters)
    )
}

/** HTTP client for Open Measurement resources. */
internal val client: HttpClient by lazy { httpClient {} }
