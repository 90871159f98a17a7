// A stand-in for the Yospace-style ad management SDK (com.velnodex.admanagement), which is not
// served: the ad breaks, adverts, VAST industry icons and XML extension nodes that its callers
// read, each holding what it is built with. Called members only.
package com.velnodex.admanagement

class AdBreak(val identifier: String, val start: Long, val position: String, val adverts: List<Advert>) {
    val duration: Long get() = adverts.sumOf { it.duration }
    val isActive: Boolean get() = adverts.any { it.isActive }
}

class Advert(
    val identifier: String,
    val sequence: Int,
    val start: Long,
    val duration: Long,
    val isActive: Boolean = true,
    val industryIcons: List<IndustryIcon> = emptyList(),
    val extensions: XmlNode? = null,
)

class VASTProperty(val name: String, val value: String?)

class Resource(val resourceType: ResourceType, val stringData: String?, val creativeType: String? = null) {
    enum class ResourceType { STATIC, HTML, IFRAME }
}

class IndustryIcon(
    private val properties: List<VASTProperty>,
    private val resources: List<Resource>,
    val clickThroughUrl: String?,
    val clickFallbackImages: List<IconClickFallbackImage> = emptyList(),
) {
    fun getProperty(name: String): VASTProperty? = properties.firstOrNull { it.name == name }
    fun getResource(type: Resource.ResourceType): Resource? = resources.firstOrNull { it.resourceType == type }
}

class IconClickFallbackImage(private val properties: List<VASTProperty>, val altText: String?, val resource: Resource?) {
    fun getProperty(name: String): VASTProperty? = properties.firstOrNull { it.name == name }
}

class XmlNode(
    val name: String,
    private val attributes: Map<String, String> = emptyMap(),
    val innerText: String? = null,
    val children: List<XmlNode> = emptyList(),
) {
    fun getAttribute(name: String): String? = attributes[name]
}
