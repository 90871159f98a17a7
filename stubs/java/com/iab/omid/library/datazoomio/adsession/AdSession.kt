/*
 * Stand-in for the Open Measurement SDK's ad session classes, called members only: an AdSession keeps
 * its configuration, context, view, started/finished state and the events fired on it.
 */
package com.iab.omid.library.datazoomio.adsession

import android.view.View
import com.iab.omid.library.datazoomio.adsession.media.VastProperties
import java.net.URL

enum class CreativeType { VIDEO }
enum class ImpressionType { VIEWABLE }
enum class Owner { NATIVE }

class Partner private constructor(val name: String, val version: String) {
    companion object {
        @JvmStatic
        fun createPartner(name: String, version: String) = Partner(name, version)
    }
}

class VerificationScriptResource private constructor(val vendorKey: String?, val url: URL, val parameters: String?) {
    companion object {
        @JvmStatic
        fun createVerificationScriptResourceWithParameters(vendorKey: String, url: URL, parameters: String) =
            VerificationScriptResource(vendorKey, url, parameters)

        @JvmStatic
        fun createVerificationScriptResourceWithoutParameters(url: URL) = VerificationScriptResource(null, url, null)
    }
}

class AdSessionConfiguration private constructor(
    val creativeType: CreativeType, val impressionType: ImpressionType,
    val impressionOwner: Owner, val mediaEventsOwner: Owner, val isolateVerificationScripts: Boolean,
) {
    companion object {
        @JvmStatic
        fun createAdSessionConfiguration(
            creativeType: CreativeType, impressionType: ImpressionType, impressionOwner: Owner,
            mediaEventsOwner: Owner, isolateVerificationScripts: Boolean,
        ) = AdSessionConfiguration(creativeType, impressionType, impressionOwner, mediaEventsOwner, isolateVerificationScripts)
    }
}

class AdSessionContext private constructor(
    val partner: Partner, val omidJs: String, val verificationScriptResources: List<VerificationScriptResource>,
    val contentUrl: String?, val customReferenceData: String?,
) {
    companion object {
        @JvmStatic
        fun createNativeAdSessionContext(
            partner: Partner, omidJs: String, resources: List<VerificationScriptResource>,
            contentUrl: String?, customReferenceData: String?,
        ) = AdSessionContext(partner, omidJs, resources, contentUrl, customReferenceData)
    }
}

class AdSession private constructor(val configuration: AdSessionConfiguration, val context: AdSessionContext) {
    var adView: View? = null
        private set
    var isStarted = false
        private set
    var isFinished = false
        private set
    /** Events fired on this session, in order: "loaded", "impression", "start", "firstQuartile"... */
    val events = mutableListOf<String>()

    fun registerAdView(view: View?) {
        adView = view
    }

    fun start() {
        isStarted = true
    }

    fun finish() {
        isFinished = true
    }

    internal fun fire(event: String) {
        check(isStarted && !isFinished) { "AdSession is not active" }
        events += event
    }

    companion object {
        /** Every session created, newest last. */
        val sessions = mutableListOf<AdSession>()

        /**
         * Also appends to sessions, a list only this stub keeps; nothing here removes from it, so
         * it holds every session made since the class loaded.
         */
        @JvmStatic
        fun createAdSession(configuration: AdSessionConfiguration, context: AdSessionContext) =
            AdSession(configuration, context).also { sessions += it }
    }
}

class AdEvents private constructor(private val session: AdSession) {
    fun impressionOccurred() = session.fire("impression")
    fun loaded(vastProperties: VastProperties) = session.fire("loaded")

    companion object {
        @JvmStatic
        fun createAdEvents(session: AdSession?) = AdEvents(requireNotNull(session) { "AdSession is null" })
    }
}
