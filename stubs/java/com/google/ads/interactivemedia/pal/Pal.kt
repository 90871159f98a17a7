/*
 * Stand-in for Google PAL (Programmatic Access Libraries), not the real library: only the members
 * this project calls. The nonce is made from the request itself (its values, URL-encoded and
 * Base64url'd, cut to the length limit), and the manager records the signals it gets.
 */
package com.google.ads.interactivemedia.pal

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.net.URLEncoder
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

class ConsentSettings private constructor(val allowStorage: Boolean, val directedForChildOrUnknownAge: Boolean) {
    class Builder {
        private var allowStorage = false
        private var directed = false
        fun allowStorage(value: Boolean) = apply { allowStorage = value }
        fun directedForChildOrUnknownAge(value: Boolean) = apply { directed = value }
        fun build() = ConsentSettings(allowStorage, directed)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}

class NonceRequest private constructor(val values: Map<String, String>, val nonceLengthLimit: Int?) {
    class Builder {
        private val values = LinkedHashMap<String, String>()
        private var lengthLimit: Int? = null
        private fun put(key: String, value: Any) = apply { values[key] = value.toString() }
        fun willAdAutoPlay(value: Boolean) = put("vpa", if (value) "auto" else "click")
        fun willAdPlayMuted(value: Boolean) = put("vpmute", value)
        fun continuousPlayback(value: Boolean) = put("vconp", value)
        fun descriptionURL(value: String) = put("url", value)
        fun iconsSupported(value: Boolean) = put("icons", value)
        fun nonceLengthLimit(value: Int) = apply { lengthLimit = value }
        fun playerType(value: String) = put("playerType", value)
        fun playerVersion(value: String) = put("playerVersion", value)
        fun ppid(value: String) = put("ppid", value)
        fun videoPlayerHeight(value: Int) = put("vph", value)
        fun videoPlayerWidth(value: Int) = put("vpw", value)
        fun sessionId(value: String) = put("sid", value)
        fun omidPartnerName(value: String) = put("omid_p", value)
        fun omidPartnerVersion(value: String) = put("omid_v", value)
        fun supportedApiFrameworks(value: Set<Int>) = put("sdk_apis", value.sorted().joinToString(","))
        fun build() = NonceRequest(LinkedHashMap(values), lengthLimit)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}

class NonceManager internal constructor(val nonce: String) {
    /** The signals sent so far: "playbackStart", "playbackEnd", "adClick". */
    val signals = CopyOnWriteArrayList<String>()
    /**
     * Only appends to signals; the PAL NonceManager passes these signals on and keeps no readable
     * list.
     */
    fun sendPlaybackStart() { signals.add("playbackStart") }
    fun sendPlaybackEnd() { signals.add("playbackEnd") }
    fun sendAdClick() { signals.add("adClick") }
}

class NonceLoader(private val context: Context, private val consentSettings: ConsentSettings) {
    /**
     * Returns a Task that is already complete, or already failed when the limit is zero or less,
     * whereas PAL's loader completes its Task later in the background.
     */
    fun loadNonceManager(request: NonceRequest): Task<NonceManager> {
        val values = request.values.toMutableMap()
        if (!consentSettings.allowStorage) values.remove("ppid")
        if (consentSettings.directedForChildOrUnknownAge) values["tfcd"] = "1"
        val query = values.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        val nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(query.toByteArray())
        val limit = request.nonceLengthLimit
        if (limit != null && limit <= 0) return Tasks.forException(IllegalArgumentException("nonceLengthLimit $limit"))
        return Tasks.forResult(NonceManager(if (limit != null) nonce.take(limit) else nonce))
    }
}
