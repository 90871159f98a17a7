/*
 * The store keeps one value per MetaData.Type in a concurrent map, and put replaces any earlier
 * value of the same type. The group extensions (player, video, ad, user, device, geo, network,
 * page) each pick a fixed set of types. They return it as a new HashMap keyed by each type's
 * string value, ready to use as an event section. The user section also adds the current app
 * session from SessionManager. The to helpers pair a type with a value for put.
 */
package io.pritenix.sdk.data.memory

import io.pritenix.sdk.domain.SessionManager
import io.pritenix.sdk.model.FluxData
import io.pritenix.sdk.model.MetaData
import io.pritenix.sdk.model.MetaData.Type.*
import java.util.concurrent.ConcurrentHashMap

/** Metadata values by type; the global store holds device, network and app data, a context's its player. */
class MetaDataStore {
    /**
     * ConcurrentHashMap rejects null values, so data is typed Any and a missing key means the
     * value is absent.
     */
    private val store = ConcurrentHashMap<MetaData.Type, Any>()

    fun put(md: MetaData) {
        store[md.type] = md.data
    }

    operator fun get(type: MetaData.Type): Any? = store[type]

    fun remove(types: List<MetaData.Type>) = types.forEach { store.remove(it) }

    /**
     * pick returns a fresh map, so callers can add entries without changing the store. For
     * example, with PLAYER_NAME and TITLE stored, pick(playerTypes) holds only PLAYER_NAME, keyed
     * by its string value.
     */
    internal fun pick(types: Set<MetaData.Type>): HashMap<String, Any> =
        HashMap(store.filterKeys { it in types }.mapKeys { it.key.value })
}

private val playerTypes = setOf(
    READY_STATE, PLAYER_NAME, PLAYER_VERSION, DEFAULT_MUTED, MUTED, AUTOSTART, CONTROLS, PLAYER_HEIGHT,
    PLAYER_WIDTH, ORIENTATION, PLAYBACK_RATE_DEFAULT, CASTING, FULLSCREEN, LOOP
)
private val videoTypes = setOf(
    MEDIA_TYPE, STREAMING_TYPE, STREAMING_PROTOCOL, DURATION, TITLE, SOURCE, ASSET_ID, SUBTITLES,
    DESCRIPTION, PERCENT_COMPLETE
)
/**
 * This set takes every type whose name starts with AD_. That includes AD_TRACKING_OPT_OUT, which
 * userTypes also lists, so that value appears in both sections.
 */
private val adTypes = MetaData.Type.entries.filter { it.name.startsWith("AD_") }.toSet()
private val userTypes = setOf(ADVERTISING_ID, AD_TRACKING_OPT_OUT, IS_LIMITED_AD_TRACKING_ENABLED)
private val deviceTypes = setOf(
    DEVICE_ID, DEVICE_NAME, DEVICE_TYPE, DEVICE_MFG, OS, OS_NAME, OS_VERSION, USER_AGENT, DZ_SDK_VERSION
)
private val geoTypes = setOf(
    LATITUDE, LONGITUDE, CITY, COUNTRY, COUNTRY_CODE, REGION, REGION_CODE, POSTAL_CODE, DISTRICT,
    CONTINENT, CONTINENT_CODE, TIMEZONE_OFFSET, TIMEZONE_NAME
)
private val networkTypes = setOf(CLIENT_IP, ASN, ASN_ORGANIZATION, ISP, CONNECTION_TYPE, MOBILE_CONNECTION)
private val pageTypes = setOf(PAGE_TITLE, PAGE_URL, REFFER_URL, SITE_DOMAIN)

val MetaDataStore.player: HashMap<String, Any> get() = pick(playerTypes)
val MetaDataStore.video: HashMap<String, Any> get() = pick(videoTypes)
val MetaDataStore.ad: HashMap<String, Any> get() = pick(adTypes)

/** User details, with the app session of [sessionManager]. */
internal fun MetaDataStore.user(sessionManager: SessionManager): HashMap<String, Any> = pick(userTypes).apply {
    // These are added to the picked copy, not to the store, so the session id and start time are
    // read fresh on each call.
    val session = sessionManager.currentSession()
    put(APP_SESSION_ID.value, session.id)
    put(APP_SESSION_START_TS_MS.value, session.time)
}

fun MetaDataStore.device(): HashMap<String, Any> = pick(deviceTypes)
fun MetaDataStore.geo(): HashMap<String, Any> = pick(geoTypes)
fun MetaDataStore.network(): HashMap<String, Any> = pick(networkTypes)
fun MetaDataStore.page(): HashMap<String, Any> = pick(pageTypes)

/** The key and value of [type] in an event section, or null when it is absent. */
fun Map<String, Any?>.getEntryPair(type: MetaData.Type): Pair<String, Any>? = this[type.value]?.let { type.value to it }

/**
 * JvmName gives the two top-level overloads distinct names for Java callers.
 */
@JvmName("metaData")
fun to(type: MetaData.Type, data: Any): MetaData = MetaData(type, data)
@JvmName("fluxData")
fun to(type: FluxData.Type, data: Any): FluxData = FluxData(type, data)
/**
 * The infix forms let MetaData.Type.X to value build a MetaData instead of a Pair wherever this to
 * is imported.
 */
infix fun MetaData.Type.to(data: Any): MetaData = MetaData(this, data)
infix fun FluxData.Type.to(data: Any): FluxData = FluxData(this, data)
